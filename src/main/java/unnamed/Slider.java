/*
 * Holds an integer that keys step between 0 and maxValue, that a toggle key switches to zero and
 * back, and that taps and horizontal drags set by position. Changes are reported through
 * valueListener; the value and setValue come from FileTransferItem.
 */
package unnamed;

public final class Slider extends FileTransferItem {
    /**
     * Called after key changes and pointer releases; drag moves call only setValue, so the final
     * value is reported on release.
     */
    public TickListener valueListener;
    private int dragStartX;
    /**
     * Last non-zero value before a toggle to zero; it starts at 0, so toggling before any toggle
     * to zero keeps 0.
     */
    private long savedValue = 0;

    public Slider(Container parent, String caption) {
        super(parent, caption);
    }

    /**
     * Steps stop at 0 and maxValue, and a step key at a limit is not consumed.
     */
    protected final boolean handleKey(int keyCode) {
        if (keyHandler != null && keyHandler.onKeyPressed(keyCode)) {
            return true;
        }
        if (keyCode == -3) {
            if (value > 0) {
                setValue(value - 1);
                if (valueListener != null) {
                    valueListener.onValueChanged(value);
                }
                return true;
            }
        } else if (keyCode == -4) {
            if (value < maxValue) {
                setValue(value + 1);
                if (valueListener != null) {
                    valueListener.onValueChanged(value);
                }
                return true;
            }
        } else if (keyCode == -5) {
            // toggle between zero and the last non-zero value
            if (value > 0) {
                savedValue = value;
                setValue(0);
            } else {
                setValue(savedValue);
            }
            if (valueListener != null) {
                valueListener.onValueChanged(value);
            }
            return true;
        }
        return false;
    }

    protected final boolean onPointerPressed(int pointerX, int pointerY) {
        dragStartX = pointerX;
        return true;
    }

    protected final boolean onPointerReleased(int pointerX, int pointerY) {
        // Maps pointer x across width-4 pixels onto 0..maxValue. Example: width 104, maxValue 50, a
        // tap 50 pixels in gives 50*50/100 = 25.
        setValue((pointerX - posX) * maxValue / (width - 4));
        if (valueListener != null) {
            valueListener.onValueChanged(value);
        }
        return true;
    }

    /**
     * Before taking the grab, the drag must span at least one value step: with width 104 and
     * maxValue 50, a move of 2 pixels gives 2*50/100 = 1 and grabs, while 1 pixel gives 0.
     */
    protected final boolean onPointerDragged(int pointerX, int pointerY) {
        if (ScreenManager.grabTarget == this) {
            setValue((pointerX - posX) * maxValue / (width - 4));
        } else if ((pointerX - dragStartX) * maxValue / (width - 4) != 0) {
            ScreenManager.grabTarget = this;
        }
        return ScreenManager.grabTarget == this;
    }
}
