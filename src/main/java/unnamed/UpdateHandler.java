package unnamed;

import android.os.Handler;
import android.os.Message;

class UpdateHandler extends Handler {
    final UpdateChecker outer;

    UpdateHandler(UpdateChecker updateChecker) {
        outer = updateChecker;
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
        case 2: // download finished
            outer.progressDialog.dismiss();
            if (outer.listener != null) {
                outer.listener.onUpdateFinished();
            }
            break;

        case 3: // newer version available
            try {
                if (!outer.activity.isFinishing()) {
                    outer.showUpdateDialog();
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
