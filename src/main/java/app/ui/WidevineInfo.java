/*
 * Immutable pair; both fields are final, so a new reading needs a new instance.
 */
package app.ui;

/** Hashed Widevine device id and security level, both "" when unknown. */
public final class WidevineInfo {
    public final String id;
    public final String level;

    public WidevineInfo(String id, String level) {
        this.id = id;
        this.level = level;
    }
}
