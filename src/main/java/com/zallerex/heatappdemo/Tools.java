/*
 * Static helpers: MsgBoxOk builds and shows an alert dialog with the text and an OK button whose
 * null listener only dismisses it, and the back key also cancels it.
 */
package com.zallerex.heatappdemo;

import android.app.Activity;
import android.app.AlertDialog;

/**
 * Small helpers shared by the screens.
 */
public class Tools {

    /**
     * Shows text in a message box that the OK button closes.
     */
    public static void MsgBoxOk(Activity a, String text) {
        AlertDialog.Builder dlgAlert = new AlertDialog.Builder(a);
        dlgAlert.setMessage(text);
        dlgAlert.setPositiveButton("OK", null);
        dlgAlert.setCancelable(true);
        dlgAlert.create().show();
    }
}
