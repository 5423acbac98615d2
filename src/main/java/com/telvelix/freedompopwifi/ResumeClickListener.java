/*
 * Confirm button of the resume dialog. It closes the dialog, shows progress and starts
 * ResumeServiceTask, which hides the progress and connects to the stored item when it finishes.
 */
package com.telvelix.freedompopwifi;

import android.os.AsyncTask;
import android.os.Build;
import android.view.View;

class ResumeClickListener implements View.OnClickListener {
    final NetworkItemClickListener parent;
    final NetworkItem item;

    ResumeClickListener(NetworkItemClickListener a, NetworkItem i) {
        parent = a;
        item = i;
    }

    public void onClick(View view) {
        try {
            parent.activity.dismissDialog(view);
            Log.debug(">>> Resume service");
            parent.activity.showProgress();
            AsyncTask<Void, Integer, Void> task = new ResumeServiceTask(this, view);
            // From API 11, execute() runs tasks one at a time on a shared serial executor, so the
            // thread pool keeps this task from queuing behind others; below 11, plain execute() is
            // used.
            if (Build.VERSION.SDK_INT >= 11) {
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
            } else {
                task.execute(new Void[0]);
            }
        } catch (Throwable e) {
            Log.error(e);
        }
    }
}
