/*
 * Value object holding a single kind number and no behaviour.
 */
package app.compat;

/**
 * Key selector handed to TunnelHelper.indexByKey and WrappedExecutor; kind picks which key it stands
 * for. Callers only pass it along, so it holds the kind and nothing else.
 */
public final class KeyFunction {
    public final int kind;

    public KeyFunction(int kind) {
        this.kind = kind;
    }
}
