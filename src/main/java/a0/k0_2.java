/*
 * Marker object that carries only its kind number and has no behaviour of its own.
 */
package a0;

/**
 * Kind 28: the DRM session manager provider given to the player's media source factory. Geny Play
 * plays no protected streams (they end in error 4), so it provides no DRM session.
 */
public final class k0_2 {
    public final int kind;

    public k0_2(int kind) {
        this.kind = kind;
    }
}
