// Stand-in for Media3's BaseDataSource (minified w.c_2; library not served): keeps the transfer
// state the app's data source reports (o initializing, s started, d bytes, k ended). It has no
// transfer listeners and decodes nothing.
package w;

public abstract class c_2 implements h_2 {
    public final boolean isNetwork;
    public l_2 dataSpec;
    public long bytesTransferred;
    public boolean transferring;

    public c_2(boolean isNetwork) {
        this.isNetwork = isNetwork;
    }

    public final void o() {
    }

    public final void s(l_2 spec) {
        dataSpec = spec;
        transferring = true;
    }

    public final void d(int count) {
        bytesTransferred += count;
    }

    public final void k() {
        transferring = false;
        dataSpec = null;
    }
}
