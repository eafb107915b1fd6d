package com.altero.perfectbackup.UI;

import android.app.Activity;

/**
 * The manage screen's third tab, whose indicator is hidden. Adds nothing to Activity; no content
 * view is set, so the window stays empty.
 */
public class MustInstallAppManageActivity extends Activity {

}
