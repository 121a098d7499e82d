/*
 * Shows a modal dialog holding only a spinner, tracked in one static field. Each show first
 * dismisses the previous dialog, builds a new one with the NewDialog style and a wrap-content
 * ProgressBar, and shows it. dismissDialog closes the dialog and forgets it.
 */
package com.elnebex.android.client.utility;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ProgressBar;

import com.elnebex.android.client.R;
import com.elnebex.android.client.logging.JottaLog;

public class JottaProgressDialog extends Dialog {
    private static JottaProgressDialog jottaProgressDialog;

    /**
     * Defaults to no title, indeterminate, and not cancelable by the user.
     */
    public static JottaProgressDialog show(Context context) {
        return show(context, null, null, true, false);
    }

    public static JottaProgressDialog show(Context context, CharSequence title, CharSequence message) {
        return show(context, title, message, false);
    }

    public static JottaProgressDialog show(Context context, CharSequence title, CharSequence message, boolean indeterminate) {
        return show(context, title, message, indeterminate, false, null);
    }

    public static JottaProgressDialog show(Context context, CharSequence title, CharSequence message, boolean indeterminate, boolean cancelable) {
        return show(context, title, message, indeterminate, cancelable, null);
    }

    public static JottaProgressDialog show(Context context, CharSequence title, CharSequence message, boolean indeterminate,
                                               boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        // Dismissing first keeps an earlier dialog from staying on screen once the static
        // reference is overwritten.
        dismissDialog();
        try {
            jottaProgressDialog = new JottaProgressDialog(context);

            jottaProgressDialog.setTitle(title);
            jottaProgressDialog.setCancelable(cancelable);
            jottaProgressDialog.setOnCancelListener(cancelListener);
            ProgressBar view = new ProgressBar(context);
            jottaProgressDialog.addContentView(view, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));

            Utility.showDialogSafe(jottaProgressDialog);
        } catch (WindowManager.BadTokenException ex) {
            JottaLog.ex(ex);
        } catch (Exception ex) {
            JottaLog.ex(ex);
        }
        return jottaProgressDialog;
    }

    public static void dismissDialog() {
        if (jottaProgressDialog != null) {
            Utility.dismissDialogSafe(jottaProgressDialog);
            // Clearing the reference makes repeated calls harmless and lets the next show start
            // fresh.
            jottaProgressDialog = null;
        }
    }

    public JottaProgressDialog(Context context) {
        super(context, R.style.NewDialog);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

}
