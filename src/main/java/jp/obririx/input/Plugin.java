/*
 * Opens and closes the text input dialog for the Unity side. Both methods post their work to the
 * UI thread of the current Unity activity, where dialogs must be created and dismissed; Create
 * replaces mInputDialog, and Destroy dismisses whichever dialog the field holds when its runnable
 * runs.
 */
package jp.obririx.input;

import android.app.Activity;

import com.unity3d.player.UnityPlayer;

public class Plugin {

    /** 入力が有効の場合のインスタンス */
    protected InputDialog mInputDialog;

    
	public Plugin()
	{
        mInputDialog = null;
	}
	
	public void Create(final String gameObject,
						final String originlizeText,
						final int inputType,
						final boolean autoCorrect,
						final boolean multiline,
						final boolean password,
						final String previewText)
	{
		final Activity activity = UnityPlayer.currentActivity;
		activity.runOnUiThread(new Runnable() {
            public void run() {
            	mInputDialog = new InputDialog(activity, gameObject,
						originlizeText,
						inputType,
						autoCorrect,
						multiline,
						password,
						previewText);
            	mInputDialog.show();
            }
        });

		return;
	}
	
	public void Destroy()
	{
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            public void run() {
            	mInputDialog.dismiss();
            }
        });

		return;
	}
}
