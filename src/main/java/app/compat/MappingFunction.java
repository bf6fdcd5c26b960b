/*
 * Function whose behaviour is chosen by kind: kind 0 maps an Integer to its number of set bits, so
 * 6 gives 2; any other kind casts its argument to InetAddress and returns a new three-element long
 * array.
 */
package app.compat;

import java.net.InetAddress;
import java.util.function.Function;

public final class MappingFunction
        implements Function
{
    public final int kind;

    public MappingFunction(int kind) {
        this.kind = kind;
    }

    @Override
    public final Object apply(Object a) {
        switch (kind) {
            case 0:
                return Integer.bitCount((Integer) a);
            case 1:
                InetAddress ip1 = (InetAddress) a;
                return new long[3];
            default:
                InetAddress ip2 = (InetAddress) a;
                return new long[3];
        }
    }
}
