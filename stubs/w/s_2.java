// Stand-in for Media3's HttpDataSource.HttpDataSourceException (minified w.s_2; library not
// served): reason code, request phase (1 open, 2 read) and message.
package w;

public class s_2 extends i_2 {
    public final int type;

    public s_2(int reason, int type, String message) {
        super(message, reason);
        this.type = type;
    }
}
