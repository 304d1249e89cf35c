package unnamed;

class UpdateCheckTask implements Runnable {
    final UpdateChecker outer;

    UpdateCheckTask(UpdateChecker updateChecker) {
        outer = updateChecker;
    }

    @Override
    public void run() {
        if (outer.hasNewVersion()) {
            // show the update dialog
            outer.handler.sendEmptyMessage(3);
        }
    }

};
