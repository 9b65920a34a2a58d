package unnamed;

/**
 * Hook consulted by components before their own key handling.
 */
public interface KeyHandler {
    /**
     * Returning true tells the caller the key was consumed.
     */
    boolean onKeyAction(int i);

    boolean onKeyRelease2(int i);
}
