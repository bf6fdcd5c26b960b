// Stand-in for Media3's StreamVolumeManager (minified u.b0_2; library not served): only the members callers use.
package u;

public final class b0_2 {
    /** A receiver registration that can be released. */
    public static final class Registration {
        public boolean released;

        public void f() {
            released = true;
        }
    }

    /** The owner that unregisters a receiver. */
    public static final class Owner {
        public Object unregistered;

        public void O(Object receiver) {
            unregistered = receiver;
        }
    }

    public final Registration f = new Registration();
    public final Owner a = new Owner();
    public Object b;
}
