/*
 * Starts a map place search. It stores the lower-cased search box text on the activity, closes the
 * dialog, shows progress and runs SearchMapTask, which reads that text in the background.
 */
package com.telvelix.freedompopwifi;

import android.os.AsyncTask;
import android.os.Build;
import android.view.View;
import android.widget.TextView;

class SearchClickListener implements View.OnClickListener {
    final SpotWiFi activity;

    SearchClickListener(SpotWiFi a) {
        activity = a;
    }

    public void onClick(View view) {
        try {
            TextView tv = (TextView) activity.findViewById(R.id.search_box);
            // A missing box or null text gives an empty search string rather than an error.
            if (tv != null && tv.getText() != null) {
                activity.searchText = tv.getText().toString().toLowerCase();
            } else {
                activity.searchText = "";
            }
            activity.dismissDialog(view);
            activity.showProgress();
            AsyncTask<Void, Integer, Void> task = new SearchMapTask(this, view);
            // Uses the thread pool on API 11 and later, so the search does not wait behind other
            // tasks on the default serial executor.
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
