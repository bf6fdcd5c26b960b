package app.ui;

/**
 * Paire de chaines ; la seconde vaut "" quand elle est absente.
 */
public final class StringPair
{
    public final String first;
    public final String second;

    public StringPair( final String f, final String s )
    {
        // Only second is normalised, so first may still be null.
        first = f;
        second = s != null ? s : "";
    }

}
