/*
 * Keep-alive thread for a SocketTransport. It waits the transport's timeout, then sends a ping. A
 * failed ping shows an alert and, while the owner is connected, notifies the listener and shuts
 * the transport down. requestStop ends the loop.
 */
package unnamed;

final class PingThread extends Thread {
    private boolean stopped;
    private SocketTransport owner;

    PingThread(SocketTransport transport) {
        owner = transport;
        stopped = false;
    }

    public final void requestStop() {
        synchronized (this) {
            stopped = true;
            notifyAll();
        }
    }

    public final void run() {
        while (stopped == false) {
            synchronized (this) {
                if (stopped) {
                    return;
                }
                try {
                    // notifyAll in requestStop wakes this wait early, so stopping need not last a
                    // full timeout.
                    wait(SocketTransport.getTimeout());
		} catch (Exception e){}
            }
            if (stopped) {
                return;
            }
            try {
                SocketTransport.sendPing(owner);
            } catch (Exception badEx) {
                ScreenManager.showAlert(badEx.toString());

                // A failed ping is always shown; listener notification and shutdown happen only
                // when the owner is still connected.
                if (owner.connected) {
                    SocketTransport.getListener(owner).onClosed();
                    SocketTransport.shutdownFrom(owner);
                }
            }
        }
    }
}
