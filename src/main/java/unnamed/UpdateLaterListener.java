/*
 * Handles the update dialog's later button by closing the dialog; nothing is saved, so the next
 * check offers the update again.
 */
package unnamed;

import android.content.DialogInterface;

class UpdateLaterListener implements DialogInterface.OnClickListener {
    final UpdateChecker updateChecker;

    UpdateLaterListener(UpdateChecker updateChecker) {
        this.updateChecker = updateChecker;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    };
};
