/*
 * Immutable pair of a name and an integer code, both fixed at construction.
 */
package app.ui;

public final class NameAndCode {
    public final String name;
    public final int code;

    public NameAndCode(String name, int code) {
        this.name = name;
        this.code = code;
    }
}
