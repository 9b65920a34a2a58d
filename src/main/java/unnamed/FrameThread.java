package unnamed;

final class FrameThread extends Thread {
    private MessagePopup popup;

    FrameThread(MessagePopup popup) {
        this.popup = popup;
    }

    public final void run() {
        while(MessagePopup.isShowing(popup)) {
            try {
                sleep(150);
            } catch (Exception ex) {}
            Theme.cursorSprite.nextFrame();
            popup.repaint();
        }

        MessagePopup.clearWorker(popup);
    }
}
