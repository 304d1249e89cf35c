/*
 * Worker-thread job: checks for a newer version over the network and, if one exists, posts the
 * show-dialog message to the handler.
 */
package unnamed;

class UpdateCheckTask implements Runnable {
    final UpdateChecker updateChecker;

    UpdateCheckTask(UpdateChecker updateChecker) {
        this.updateChecker = updateChecker;
    }

    @Override
    public void run() {
        if (updateChecker.hasNewVersion()) {
            // show the update dialog
            updateChecker.handler.sendEmptyMessage(UpdateChecker.MSG_SHOW_DIALOG);
        }
    }

};
