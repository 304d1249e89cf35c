package unnamed;

import android.content.DialogInterface;

class UpdateLaterListener implements DialogInterface.OnClickListener {
    final UpdateChecker outer;

    UpdateLaterListener(UpdateChecker updateChecker) {
        outer = updateChecker;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    };
};
