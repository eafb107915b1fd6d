/*
 * Caches each tab's child activity by id. A later startActivity with the same id returns that
 * child's window whatever the intent is, and getActivity reads the same map.
 */
package phone;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.LocalActivityManager;
import android.app.TabActivity;
import android.content.Intent;
import android.view.Window;
import android.widget.TabHost;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the phone's tab hosting. Robolectric's own TabHost and TabActivity shadows are
 * fakes that never start a tab's activity, so these shadows (named in robolectric.properties) let
 * the real TabHost, TabSpec, TabActivity and ActivityGroup run, and start each tab's activity as
 * the phone's LocalActivityManager does: a child whose getParent() is the tab screen.
 */
public class TabHosting {

	@Implements(TabHost.class)
	public static class RealTabHost extends ShadowViewGroup {
	}

	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpec {
	}

	@Implements(TabActivity.class)
	public static class RealTabActivity extends ShadowActivity {
	}

	@Implements(ActivityGroup.class)
	public static class RealActivityGroup extends ShadowActivity {
	}

	@Implements(LocalActivityManager.class)
	public static class ChildActivities {
		@RealObject
		private LocalActivityManager realObject;
		private final Map<String, Activity> children = new HashMap<String, Activity>();

		@Implementation
		protected Window startActivity(String id, Intent intent) throws ClassNotFoundException {
			Activity child = children.get(id);
			if (child == null) {
				Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName())
						.asSubclass(Activity.class);
				ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent);
				Shadows.shadowOf(controller.get()).setParent(
						(Activity) ReflectionHelpers.getField(realObject, "mParent"));
				// Created and resumed as the phone does it: the tab shows the child's window, and
				// nothing else runs on the main thread meanwhile.
				child = controller.create().start().postCreate(null).resume().get();
				children.put(id, child);
			}
			return child.getWindow();
		}

		@Implementation
		protected Activity getActivity(String id) {
			return children.get(id);
		}
	}
}
