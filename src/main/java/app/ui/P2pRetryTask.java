/*
 * Retries starting a P2P group at the stored index through the owner listener's manager. It passes
 * 0 as the second argument for either kind.
 */
package app.ui;

public final class P2pRetryTask implements ThrowingRunnable {
    public final int kind;
    public final P2pResultListener owner;
    public final int index;

    public P2pRetryTask(P2pResultListener owner, int index, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.index = index;
    }

    @Override public void run() {
        switch (kind) {
            case 0:
                owner.manager.startP2pGroup(index, 0);
                break;
            default:
                owner.manager.startP2pGroup(index, 0);
                break;
        }
    }
}
