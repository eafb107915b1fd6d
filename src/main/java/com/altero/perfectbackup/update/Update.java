/*
 * Runs the update check in two halves: a background thread parses the feed into an UpdateInfo, and
 * a Handler created on the caller's thread brings the result back so showResult can build dialogs
 * and toasts there. Because that Handler takes the current looper, CheckUpdate must be called from
 * a thread that has one, such as the main thread.
 */
package com.altero.perfectbackup.update;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.widget.Toast;

import com.altero.perfectbackup.R;
import com.altero.perfectbackup.UI.MainActivity;

/**
 * Checks the update feed (R.string.update_feed_url) against the installed versionName.
 */
public class Update {

	/**
	 * Reads the feed on a new thread and answers on the calling one: a newer version offers its
	 * download. Asked from elsewhere than the main screen's automatic check, it also tells when
	 * the app is up to date or the feed can't be read.
	 */
	public static void CheckUpdate(final Context context) {
		// Only MainActivity counts as the silent automatic check; every other context reports
		// every outcome.
		final boolean asked = !(context instanceof MainActivity);
		final Handler handler = new Handler();
		new Thread() {
			@Override
			public void run() {
				final UpdateInfo info = new DomUpdateParser(
						context.getString(R.string.update_feed_url)).parse();
				handler.post(new Runnable() {
					@Override
					public void run() {
						showResult(context, info, asked);
					}
				});
			}
		}.start();
	}

	private static void showResult(final Context context, final UpdateInfo info, boolean asked) {
		// Left empty if the package lookup throws.
		String version = "";
		try {
			version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (Exception e) {
		}
		if (info != null && info.IsNewVersion(version)) {
			new AlertDialog.Builder(context)
					.setTitle(R.string.prompt_new)
					.setMessage(context.getString(R.string.prompt_download, info.version))
					.setPositiveButton(R.string.donwload_update, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(info.url)));
						}
					})
					.setNegativeButton(R.string.no, null)
					.create().show();
		} else if (asked) {
			// A null info means the feed could not be read.
			Toast.makeText(context, info == null ? R.string.network_error : R.string.update_uptodate,
					Toast.LENGTH_LONG).show();
		}
	}
}
