/*
 * File browser tied to a chat, where each chosen file starts its own DownloadThread to that chat's
 * buddy.
 */
package unnamed;

final class FileTransferHandler extends FileBrowser {
  final Client chat;
  
  FileTransferHandler(Client c, Container parent) {
    super(parent);
    chat = c;
  }
  
  protected final void fileChosen(String url, long size) {
    (new DownloadThread(this, url, size)).start();
  }
}
