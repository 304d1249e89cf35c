package unnamed;

import android.content.DialogInterface;

class UpdateConfirmListener implements DialogInterface.OnClickListener {
    final UpdateChecker outer;

    UpdateConfirmListener(UpdateChecker updateChecker) {
        outer = updateChecker;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        try {
            if (!outer.activity.isFinishing()) {
                outer.downloadUpdate();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    };
};
