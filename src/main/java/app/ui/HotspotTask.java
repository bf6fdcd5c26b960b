/*
 * Runs one HotspotSession step, chosen by kind, on or through the session handler. Kind 0 starts
 * the session: the phone role resets it, reports waiting_hotspot and selects an upstream, and any
 * other role starts peer-to-peer. Kind 1 polls state and reschedules itself. Kind 2 posts a kind 3
 * task, and kind 3 and above publish state. Each step that touches the session first checks
 * whether it has stopped.
 */
package app.ui;

/** Hotspot steps run on or posted to the {@link HotspotSession} handler; {@link #kind} selects the step. */
public final class HotspotTask implements Runnable {
    public final int kind;
    public final HotspotSession owner;

    public HotspotTask(HotspotSession owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override public final void run() {
        switch (kind) {
            case 0: {
                HotspotSession owner = this.owner;
                int s = owner.sessionId;
                if (owner.stopped) break;
                try {
                    if ("phone".equals(owner.role)) {
                        owner.resetSession();
                        owner.setStatus("phone", "waiting_hotspot", "");
                        owner.selectUpstream();
                    } else {
                        owner.startP2p();
                    }
                } catch (Throwable t) {
                    // The stopped check keeps teardown from being reported as a failure, and
                    // errors thrown by fail are caught so that no exception escapes run.
                    if (!owner.stopped) try { owner.fail("hotspot_failed"); } catch (Throwable ignored) {}
                }
                break;
            }
            case 1: {
                HotspotSession owner = this.owner;
                if (owner.stopped) break;
                owner.runIfCurrent(owner.sessionId, new HotspotStateTask(owner, 0));
                // Reposts itself, so polling repeats every 2000 ms until the stopped check at the
                // top ends the chain.
                owner.handler.postDelayed(new HotspotTask(owner, 1), 2000);
                break;
            }
            case 2: {
                HotspotSession owner = this.owner;
                owner.handler.post(new HotspotTask(owner, 3));
                break;
            }
            default: {
                HotspotSession owner = this.owner;
                if (owner.stopped) break;
                try { owner.publishState(); } catch (Throwable t) {
                    if (!owner.stopped) try { owner.fail("hotspot_failed"); } catch (Throwable ignored) {}
                }
                break;
            }
        }
    }
}
