// Stand-in for Media3's ListenerSet.Event (minified u.m_2; library not served): only the members callers use.
package u;

public interface m_2 {
    /** invoke */
    void d(Object listener);
}
