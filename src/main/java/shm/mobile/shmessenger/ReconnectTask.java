package shm.mobile.shmessenger;

/**
 * Runnable that signs the accounts in again, as a reconnect (Main.syncAccounts(true)).
 */
final class ReconnectTask implements Runnable {
    ReconnectTask(final Main main) {}

    public final void run() {
        Main.syncAccounts(true);
    }
}
