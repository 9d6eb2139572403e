/*
 * Shows a one-button alert with the given title and message; the button has a null listener, so it
 * only dismisses the dialog.
 */
package ch.nth.cityhighlights.util;

import android.app.AlertDialog;
import android.content.Context;

public class DialogUtils {
    public static void showAlertDialog(Context context, String title, String message, String button) {
        new AlertDialog.Builder(context).setTitle(title).setMessage(message)
                .setPositiveButton(button, null).show();
    }
}
