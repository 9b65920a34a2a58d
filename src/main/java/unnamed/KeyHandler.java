/*
 * Key press and release callbacks; returning true from onKeyPressed marks the key as handled.
 */
package unnamed;

public interface KeyHandler {
    boolean onKeyPressed(int i);

    boolean onKeyReleased(int i);
}
