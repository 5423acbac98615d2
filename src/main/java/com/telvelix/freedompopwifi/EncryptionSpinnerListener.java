/*
 * Shows the chosen encryption option on the editor's security button. The selected index is looked
 * up in options, a table of string resource ids, and the matching string becomes the label.
 */
package com.telvelix.freedompopwifi;

import android.widget.Button;

class EncryptionSpinnerListener extends MenuItemListener {

    final SpotWiFi spotWiFi;
    final Integer[] options;

    EncryptionSpinnerListener(SpotWiFi spotwifi, Integer[] optionIds) {
        super(spotwifi);
        this.spotWiFi = spotwifi;
        this.options = optionIds;
    }


    @Override
    public void onItemSelected(Integer idx) {
        try {
            Button encryptionbutton = (Button) this.spotWiFi.findViewById(R.id.editor_security);
            // An idx outside options throws. The catch only logs it, and the button keeps its old
            // text.
            encryptionbutton.setText(this.spotWiFi.getString(this.options[idx]));
        } catch (Throwable throwable) {
            Log.error(throwable);
        }
    }


}
