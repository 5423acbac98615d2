/*
 * Switches a password EditText between hidden and visible text when a checkbox is tapped, and
 * keeps the cursor position across the change.
 */
package com.telvelix.freedompopwifi;

import android.text.InputType;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

class PasswordToggleListener implements View.OnClickListener {

    final SpotWiFi spotWiFi;
    final EditText passwordField;

    PasswordToggleListener(SpotWiFi spotwifi, EditText edittext) {
        this.spotWiFi = spotwifi;
        this.passwordField = edittext;
    }


    public void onClick(View v) {
        try {
            // Read before setInputType, so the cursor can be put back where the user left it after
            // the input type changes.
            Integer selection = this.passwordField.getSelectionEnd();
            // A checked box shows the password as plain text, and an unchecked box masks it.
            if (((CheckBox) v).isChecked()) {
                this.passwordField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
            } else {
                this.passwordField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            }
            this.passwordField.setSelection(selection);
        } catch (Throwable ignored) {
        }
    }


}
