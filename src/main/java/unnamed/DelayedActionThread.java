/*
 * Repeats a key for a ScreenManager: startRepeat() stores the key value, sets a 100 ms interval
 * and wakes the loop, which then passes the value to dispatchKey after each timed wait until
 * cancel() clears the active flag.
 */
package unnamed;

final class DelayedActionThread extends Thread {
    private ScreenManager target;
    private boolean active;
    private int value;
    private int interval;

    DelayedActionThread(ScreenManager manager) {
        this.target = manager;
    }

    public final synchronized void startRepeat(int i) {
        // Ignored while already repeating, so the current value and interval stay unchanged.
        if (!this.active) {
            this.active = true;
            this.value = i;
            this.interval = 100;
            synchronized (this) {
                this.notify();
            }
        }
    }

    public final synchronized void cancel() {
        this.active = false;
    }

    public final void run() {
        try {
            while (true) {
                // When inactive, the thread sleeps until startRepeat() notifies it.
                if (!this.active)
                    synchronized (this) {
                        // Checked again under the lock, so a startRepeat() since the check above is not missed.
                        if (!this.active)
                            this.wait();
                    }
                else
                    synchronized (this) {
                        this.wait(this.interval);
                    }

                if (this.active)
                    this.target.dispatchKey(this.value);

                // Shortens each wait by 3 ms: 100, 97, … 61, 58, then stays at 58, since 58 is not
                // above 60.
                if (this.interval > 60)
                    this.interval -= 3;
            }
        } catch (Exception e) {
        }
    }
}
