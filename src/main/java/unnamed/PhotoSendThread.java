/*
 * Sends an image as a file on its own thread to the buddy of the session's owner, naming it from
 * the current time in milliseconds plus ".jpg". An InterruptedIOException is only printed; any
 * other failure is printed and shown as an alert built from errSendFileMsg with the file name,
 * followed by the exception text.
 */
package unnamed;

import java.io.InterruptedIOException;

import shm.mobile.shmessenger.Main;

final class PhotoSendThread extends Thread {
    private DataForwarder session;
    private final byte[] imageData;

    PhotoSendThread(DataForwarder session, byte[] imageData) {
        this.session = session;
        this.imageData = imageData;
    }

    public final void run() {
        String fileName = new StringBuffer(String.valueOf(System.currentTimeMillis())).append(".jpg").toString();
        try {
            Main.sendFileBytes(Client.getBuddyOf(this.session.owner), fileName, this.imageData);
        } catch (InterruptedIOException e) {
            e.printStackTrace();
        } catch (Exception e2) {
            e2.printStackTrace();
            ScreenManager.showAlert(new StringBuffer(String.valueOf(Labels.formatLabel(ChatController.errSendFileMsg, new String[]{fileName}))).append("\n").append(e2).toString());
        }
    }
}
