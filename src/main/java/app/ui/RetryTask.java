package app.ui;

import java.net.SocketException;

/**
 * Runs one of three {@link HotspotSession} steps with {@code offset + 1}. Which method fires
 * depends on {@link #kind}.
 */
public final class RetryTask implements ThrowingRunnable {

    /**
     * 0 calls requestP2pInfo and 1 calls resolveHotspot, both with a HotspotSession target.
     * Any other value calls startP2pGroup through a HotspotActionListener target's owner. A
     * mismatched target throws ClassCastException.
     */
    public final int kind;
    public final Object target;
    public final int index;
    public final int offset;

    public RetryTask(Object target, int index, int offset, int kind) {
        this.kind = kind;
        this.target = target;
        this.index = index;
        this.offset = offset;
    }

    @Override
    public final void run() throws SocketException {
        switch (this.kind) {
            case 0:
                HotspotSession manager = (HotspotSession) this.target;
                // Every branch passes offset one higher, so a task built with offset 2 calls its
                // step with 3.
                int offset = this.offset + 1;
                manager.requestP2pInfo(this.index, offset);
                return;
            case 1:
                HotspotSession manager1 = (HotspotSession) this.target;
                int offset1 = this.offset + 1;
                manager1.resolveHotspot(this.index, offset1);
                return;
            default:
                HotspotSession manager2 = ((HotspotActionListener) this.target).owner;
                int offset2 = this.offset + 1;
                manager2.startP2pGroup(this.index, offset2);
                return;
        }
    }
}
