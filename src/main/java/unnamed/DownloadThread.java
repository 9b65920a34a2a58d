/*
 * Background thread that streams a chosen file to a chat's buddy. It opens the URL read-only,
 * applies the HTTP settings when the connection is HTTP, and passes the data stream, file name and
 * size to Main.sendFileStream. An interrupted read is only printed, while other errors show an
 * alert naming the URL.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.InterruptedIOException;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.InputConnection;
import javax.microedition.io.StreamConnection;

import shm.mobile.shmessenger.Main;

final class DownloadThread extends Thread {
  private StreamConnection connection;
  private DataInputStream input;
  private FileTransferHandler transfer;
  private final String url;
  private final long size;
  
  DownloadThread(FileTransferHandler transfer, String url, long size) {
    this.transfer = transfer;
    this.url = url;
    this.size = size;
    connection = null;
    input = null;
  }
  
  public final void run() {
    try {
      try {
        connection = (StreamConnection)Connector.open(Http.buildUrl(url, true), Connector.READ);
        if (connection instanceof HttpConnection) Http.configure((HttpConnection)connection);
        input = ((InputConnection)connection).openDataInputStream();
        // The file name is the part after the last slash, so a/b/photo.jpg is sent as photo.jpg.
        Main.sendFileStream(Client.getBuddyOf(transfer.chat), 
                            url.substring(url.lastIndexOf('/') + 1), 
                            input, (int)size);
      } catch (InterruptedIOException exception) {   
        exception.printStackTrace();
      } catch (Exception exception) {
        exception.printStackTrace();
        ScreenManager.showAlert(Labels.formatLabel(ChatController.errSendFileMsg, new String[] { url }) + "\n" + exception);
      } 
    } finally {
      // The two closes are tried separately, so a failure in one still lets the other run.
      try {
        input.close();
      } catch (Exception e) {
        e.printStackTrace();
      } 
      try {
        connection.close();
      } catch (Exception e) {
        e.printStackTrace();
      } 
    } 
  }
}
