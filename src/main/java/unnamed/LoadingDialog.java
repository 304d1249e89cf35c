package unnamed;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;

/**
 * The spinner shown while a Wi-Fi step runs (show, then dismiss), and a short message that closes
 * by itself (showMessage). Both need an Activity context.
 */
public class LoadingDialog extends ProgressDialog {

    public LoadingDialog(Context context) {
        super(context);
    }

    /** Shows a spinner with the message that only dismiss() closes. */
    public static LoadingDialog show(Context context, String message) {
        return show(context, message, false);
    }

    /** Shows a spinner with the message; cancelable lets the back key close it. */
    public static LoadingDialog show(Context context, String message, boolean cancelable) {
        LoadingDialog dialog = new LoadingDialog(context);
        dialog.setMessage(message);
        dialog.setIndeterminate(true);
        dialog.setCancelable(cancelable);
        dialog.show();
        return dialog;
    }

    /** Shows the message for durationMillis. */
    public static void showMessage(Context context, String message, int durationMillis) {
        showMessage(context, message, durationMillis, null);
    }

    /** Shows the message for durationMillis; the listener runs when it closes. */
    public static void showMessage(Context context, String message, int durationMillis,
            DialogInterface.OnDismissListener listener) {
        final AlertDialog dialog = new AlertDialog.Builder(context).setMessage(message).create();
        dialog.setOnDismissListener(listener);
        dialog.show();
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                dialog.dismiss();
            }
        }, durationMillis);
    }
}
