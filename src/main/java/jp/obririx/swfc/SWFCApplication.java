package jp.obririx.swfc;

import android.app.Application;

public class SWFCApplication extends Application {
    private AssetAsyncTaskNotifier Task = null;

    public AssetAsyncTaskNotifier getTask() {
        return Task;
    }
    public void setTask(AssetAsyncTaskNotifier notifier) {
        Task = notifier;
    }

    /**
     * With no notifier set, the listener is dropped rather than kept for a later setTask.
     */
    public void setAssetAsyncTaskListener(AssetAsyncTaskListener listener){
        if(Task != null) {
            Task.setListener(listener);
        }
    }
}
