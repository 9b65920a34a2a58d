package unnamed;

/**
 * Callback with the index of the selected item.
 */
public interface InputHandler {
  void onItemSelected(int index);
}
