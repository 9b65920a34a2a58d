package unnamed;

import java.io.InterruptedIOException;

import shm.mobile.shmessenger.Main;

final class PhotoSendThread extends Thread {
    private DataForwarder forwarder;
    private final byte[] imageData;

    PhotoSendThread(DataForwarder forwarder, byte[] imageData) {
        this.forwarder = forwarder;
        this.imageData = imageData;
    }

    public final void run() {
        // The name comes from the clock in milliseconds, so two sends in the same millisecond get
        // the same name.
        String fileName = new StringBuffer(String.valueOf(System.currentTimeMillis())).append(".jpg").toString();
        try {
            Main.sendFileBytes(Client.getBuddyOf(this.forwarder.owner), fileName, this.imageData);
        } catch (InterruptedIOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
            // Other failures are logged and also shown to the user, with the file name and the
            // exception text.
            ScreenManager.showAlert(new StringBuffer(String.valueOf(Labels.formatLabel(ChatController.errSendFileMsg, new String[]{fileName}))).append("\n").append(e).toString());
        }
    }
}
