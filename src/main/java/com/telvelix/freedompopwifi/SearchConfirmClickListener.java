/*
 * Uses the search box text, lower-cased, as a filter on the lists and turns the filter on.
 */
package com.telvelix.freedompopwifi;

import android.view.View;
import android.widget.TextView;

class SearchConfirmClickListener implements View.OnClickListener {
    final SpotWiFi activity;

    SearchConfirmClickListener(SpotWiFi a) {
        activity = a;
    }

    public void onClick(View view) {
        try {
            TextView tv = (TextView) activity.findViewById(R.id.search_box);
            activity.listFilter = tv.getText().toString().toLowerCase();
            activity.dismissDialog(view);
            // The filter text and the active flag are both set before applyListFilter is called.
            activity.listFilterActive = true;
            activity.applyListFilter();
        } catch (Throwable e) {
            Log.error(e);
        }
    }
}
