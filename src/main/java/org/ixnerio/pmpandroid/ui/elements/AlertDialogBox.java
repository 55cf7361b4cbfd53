package org.ixnerio.pmpandroid.ui.elements;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

/**
 * Confirmation dialogs whose answer goes to an AlertMagnatic callback.
 */
public class AlertDialogBox {

    /**
     * Shows a dialog with two buttons. The positive button reports true to the callback, the
     * negative one false. Dismissing it otherwise (when cancelable) reports nothing.
     */
    public static void getConfirmDialog(Context context, String title, String message,
                                        String positiveText, String negativeText,
                                        boolean cancelable, final AlertMagnatic callback) {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(cancelable)
                .setPositiveButton(positiveText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        callback.onButtonClicked(true);
                    }
                })
                .setNegativeButton(negativeText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        callback.onButtonClicked(false);
                    }
                })
                .show();
    }
}
