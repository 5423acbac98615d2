/*
 * Switches a password TextView between hidden and visible text to match the state of the tapped
 * checkbox. Unlike PasswordToggleListener, it does not restore the cursor position.
 */
package com.telvelix.freedompopwifi;

import android.text.InputType;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

class PasswordVisibilityListener implements View.OnClickListener {

    final SpotWiFi spotWiFi;
    final TextView passwordField;

    PasswordVisibilityListener(SpotWiFi spotwifi, TextView textview) {
        this.spotWiFi = spotwifi;
        this.passwordField = textview;
    }


    public void onClick(View v) {
        try {
            if (((CheckBox) v).isChecked()) {
                this.passwordField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
            } else {
                this.passwordField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            }
        } catch (Throwable ignored) {
        }
    }


}
