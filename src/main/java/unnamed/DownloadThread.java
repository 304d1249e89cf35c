package unnamed;

class DownloadThread extends Thread {
    final UpdateChecker outer;

    DownloadThread(UpdateChecker updateChecker) {
        outer = updateChecker;
    }

    @Override
    public void run() {
        // a failed or cancelled list stops the rest, and the version is then not saved
        boolean done = outer.downloadFile("online_radio.xml") && outer.downloadFile("online_tv.xml")
                && outer.downloadFile("online_video.xml");
        // dismiss the progress dialog
        outer.handler.sendEmptyMessage(2);
        if (done) {
            outer.saveSetting("version", outer.configMap.get("version"));
        }
    };
};
