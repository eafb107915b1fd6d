/*
 * An Activity subclass that declares nothing and inherits all default behavior.
 */
package com.altero.perfectbackup.UI;

import android.app.Activity;

public class RemoteBackupActivity extends Activity {

}
