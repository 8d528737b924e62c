/*
 * Stand-in for the FancyAlertDialog library, which no package registry serves.
 */
package com.shashank.sony.fancydialoglib;

import android.app.Dialog;

public interface FancyAlertDialogListener {
    void onClick(Dialog dialog);
}
