package shm.mobile.shmessenger;

/**
 * Runnable that triggers a reconnect, with the flag set to true.
 */
final class ReconnectTask implements Runnable {
    ReconnectTask(final Main main) {}

    public final void run() {
        Main.syncAccounts(true);
    }
}
