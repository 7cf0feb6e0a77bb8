/*
 * Dialog button listener that finishes the given activity, moves its task to the back, then kills
 * the whole app process.
 */
package jp.obririx.swfc;

import android.content.DialogInterface;

class ExitOnClickListener implements DialogInterface.OnClickListener {
	final MainActivity activity;
	
	ExitOnClickListener(MainActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		activity.finish();
		activity.moveTaskToBack(true);
		android.os.Process.killProcess(android.os.Process.myPid());
	}
}
