package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Message list that overlays the chat's avatar at its top right when avatars are shown.
 */
final class AvatarPanel extends ScrollPanel {
  private Client chat;
  
  AvatarPanel(Client c, Container parent, Layout layout) {
    super(parent, layout);
    chat = c;
  }
  
  protected final void paintBackground(Graphics g) {
    super.paintBackground(g);
    // Drawn under the content only while the input field is not focused.
    if (Client.isAvatarVisible(chat)
        && chat.avatar != null
        && !Client.getInputField(chat).isFocused()) {
        drawAvatar(g);
      }
  }
  
  protected final void paint(Graphics g, boolean repaintContent) {
    super.paint(g, repaintContent);
    if (Client.isAvatarVisible(chat)
        && chat.avatar != null
        && (Client.getInputField(chat).isFocused() || !isFocused())) {
        drawAvatar(g);
      }
  }
  
  /**
   * Frame is avatar size plus 8 at the right edge, image inset by 4. Width 176 and a 64 px avatar
   * put the image at posX + 108.
   */
  private void drawAvatar(Graphics g) {
    int h = chat.avatar.getHeight();
    int w = chat.avatar.getWidth();
    ScreenManager.paintFrame(g, 
             this.posX + this.viewWidth - w - 8, this.posY, w + 8, h + 8);
    g.drawImage(chat.avatar, 
                this.posX + this.viewWidth - w - 4, this.posY + 4, Graphics.TOP | Graphics.LEFT);
  }
}
