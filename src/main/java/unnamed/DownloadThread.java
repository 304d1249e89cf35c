package unnamed;

class DownloadThread extends Thread {
    final UpdateChecker updateChecker;

    DownloadThread(UpdateChecker updateChecker) {
        this.updateChecker = updateChecker;
    }

    @Override
    public void run() {
        // a failed or cancelled list stops the rest, and the version is then not saved
        boolean done = updateChecker.downloadFile("online_radio.xml") && updateChecker.downloadFile("online_tv.xml")
                && updateChecker.downloadFile("online_video.xml");
        // dismiss the progress dialog
        updateChecker.handler.sendEmptyMessage(UpdateChecker.MSG_DISMISS);
        if (done) {
            updateChecker.saveSetting("version", updateChecker.configMap.get("version"));
        }
    };
};
