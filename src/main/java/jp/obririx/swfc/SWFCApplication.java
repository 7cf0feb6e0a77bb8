/*
 * Keeps one AssetAsyncTaskNotifier on the application object; setAssetAsyncTaskListener forwards a
 * listener only when a notifier has already been set.
 */
package jp.obririx.swfc;

import android.app.Application;

public class SWFCApplication extends Application {
    private AssetAsyncTaskNotifier task = null;

    public AssetAsyncTaskNotifier getTask() {
        return task;
    }
    public void setTask(AssetAsyncTaskNotifier notifier) {
        task = notifier;
    }

    public void setAssetAsyncTaskListener(AssetAsyncTaskListener listener){
        if(task != null) {
            task.setListener(listener);
        }
    }
}
