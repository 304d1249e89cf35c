/*
 * Background loop that polls the image control's position about once a second until closing is
 * set. It signals the handler when a position containing "@" appears while notPlaying is set.
 */
package com.zalletia.belnenex;

class StatusPoller implements Runnable {
    final ImageControl imageControl;

    StatusPoller(ImageControl imageControl) {
        this.imageControl = imageControl;
    }

    public void run() {
        int failureCount = 0;
        while (!this.imageControl.closing) {
            try {
                this.imageControl.currentPos = this.imageControl.getCurrentPos();
                if (this.imageControl.notPlaying && this.imageControl.currentPos != null && this.imageControl.currentPos.contains("@")) {
                    this.imageControl.pendingStopPlay = true;
                    this.imageControl.handler.sendEmptyMessage(4);
                    if (!this.imageControl.playing) {
                        return;
                    }
                }
                Thread.sleep(1000);
            } catch (Exception ex) {
                // Failures are counted across the whole run and never reset, so the sixth
                // exception ends the thread.
                failureCount++;
                if (failureCount > 5) {
                    return;
                }
            }
        }
    }
}
