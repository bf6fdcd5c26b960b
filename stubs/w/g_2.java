// Stand-in for Media3's DataSource.Factory (minified w.g_2; library not served).
package w;

public interface g_2 {
    h_2 t();
}
