/*
 * Runs on the checker's handler thread and turns worker-thread messages into UI work: a finished
 * download dismisses the progress dialog and notifies the listener, and a found update opens the
 * confirm dialog.
 */
package unnamed;

import android.os.Handler;
import android.os.Message;

class UpdateHandler extends Handler {
    final UpdateChecker updateChecker;

    UpdateHandler(UpdateChecker updateChecker) {
        this.updateChecker = updateChecker;
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
        case UpdateChecker.MSG_DISMISS: // download finished
            updateChecker.progressDialog.dismiss();
            if (updateChecker.listener != null) {
                updateChecker.listener.onUpdateFinished();
            }
            break;

        case UpdateChecker.MSG_SHOW_DIALOG: // newer version available
            try {
                // Skipped when the activity is finishing, since the dialog needs a live window.
                if (!updateChecker.activity.isFinishing()) {
                    updateChecker.showUpdateDialog();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            break;

        default:
            break;
        }
    };
};
