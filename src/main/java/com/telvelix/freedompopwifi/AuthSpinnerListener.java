/*
 * Shows the chosen authentication option on the editor's auth button. The selected index picks a
 * string resource id from options, and that string becomes the button label.
 */
package com.telvelix.freedompopwifi;

import android.widget.Button;

class AuthSpinnerListener extends MenuItemListener {

    final SpotWiFi spotWiFi;
    final Integer[] options;

    AuthSpinnerListener(SpotWiFi spotwifi, Integer[] optionIds) {
        super(spotwifi);
        this.spotWiFi = spotwifi;
        this.options = optionIds;
    }


    @Override
    public void onItemSelected(Integer idx) {
        try {
            Button authbutton = (Button) this.spotWiFi.findViewById(R.id.editor_auth);
            // An idx outside options throws. The catch only logs it, so the label keeps its
            // previous text.
            authbutton.setText(this.spotWiFi.getString(this.options[idx]));
        } catch (Throwable throwable) {
            Log.error(throwable);
        }
    }


}
