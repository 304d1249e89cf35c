package unnamed;

class DownloadThread extends Thread {
    final UpdateChecker outer;

    DownloadThread(UpdateChecker updateChecker) {
        outer = updateChecker;
    }

    @Override
    public void run() {
        outer.downloadFile("online_radio.xml");
        outer.downloadFile("online_tv.xml");
        outer.downloadFile("online_video.xml");
        // dismiss the progress dialog
        outer.handler.sendEmptyMessage(2);
        outer.saveSetting("version", outer.configMap.get("version"));
    };
};
