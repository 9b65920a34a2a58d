/*
 * Animates the cursor sprite while the popup shows: every 150 ms it advances a frame and repaints,
 * then clears the popup's worker.
 */
package unnamed;

final class FrameThread extends Thread {
    private MessagePopup game;

    FrameThread(MessagePopup screen) {
        game = screen;
    }

    public final void run() {
        while(MessagePopup.isShowing(game)) {
            try {
                sleep(150);
            } catch (Exception ex) {}
            Theme.cursorSprite.nextFrame();
            game.repaint();
        }

        MessagePopup.clearWorker(game);
    }
}
