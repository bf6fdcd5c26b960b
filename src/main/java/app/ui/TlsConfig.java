package app.ui;

import javax.net.ssl.HttpsURLConnection;

public abstract class TlsConfig {
    // wraps the platform's default SSL socket factory
    public static final PeerCheckedSocketFactory socketFactory =
            new PeerCheckedSocketFactory(HttpsURLConnection.getDefaultSSLSocketFactory());
}
