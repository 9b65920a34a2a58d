package unnamed;

/**
 * Scroll target of a scroll bar drag or fling: moves the content by a number of pixels.
 */
public interface InputHandler {
  void scroll(int dy);
}
