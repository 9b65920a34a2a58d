package unnamed;

/**
 * Kinetic scrolling after a drag: scrolls the target every 50 ms by a velocity that decays to 0.
 * Setting velocity to 0 stops it; the target's scroll only acts while it holds the pointer grab.
 */
final class FlingThread extends Thread {
	int velocity;
	private InputHandler target;

	FlingThread() {
	}

	synchronized void fling(InputHandler target, int speed) {
		this.target = target;
		velocity = speed;
		notify();
	}

	public final void run() {
		while (true) {
			InputHandler t;
			int v;
			synchronized (this) {
				while (velocity == 0) {
					try {
						wait();
					} catch (InterruptedException e) {
					}
				}
				t = target;
				v = velocity;
				// Keeps three quarters each tick: 20, 15, 11, 8, 6, 4, 3, 2, 1, then 0, which
				// sends the thread back to wait.
				velocity = velocity * 3 / 4;
			}
			// Scrolls outside the lock, so fling can be called in the meantime.
			t.scroll(v);
			try {
				sleep(50);
			} catch (InterruptedException e) {
			}
		}
	}
}
