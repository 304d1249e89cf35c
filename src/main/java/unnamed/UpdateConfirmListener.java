/*
 * Handles the update dialog's confirm button: closes the dialog and, unless the activity is
 * finishing, starts the download with its progress dialog.
 */
package unnamed;

import android.content.DialogInterface;

class UpdateConfirmListener implements DialogInterface.OnClickListener {
    final UpdateChecker updateChecker;

    UpdateConfirmListener(UpdateChecker updateChecker) {
        this.updateChecker = updateChecker;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        try {
            if (!updateChecker.activity.isFinishing()) {
                updateChecker.downloadUpdate();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    };
};
