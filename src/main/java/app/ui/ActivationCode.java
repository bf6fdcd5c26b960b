/*
 * Parses user input into an activation code, accepting either a bare code or an https activation
 * link on one of two known hosts. Both URLs are decoded from XOR-encoded byte arrays when the
 * class loads, and their hosts are derived once for the link check.
 */
package app.ui;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.text.Normalizer;

public final class ActivationCode {

    public static final String primaryUrl = decodeXor(new byte[] {});
    public static final String secondaryUrl = decodeXor(new byte[] {});
    /**
     * URI.create runs during class initialization, so a decoded URL it cannot parse makes the
     * class fail to load.
     */
    public static final String primaryHost = URI.create(primaryUrl).getHost();
    public static final String secondaryHost = URI.create(secondaryUrl).getHost();

    public final String prefix;
    public final String code;

    public ActivationCode(String prefix, String code) {
        this.prefix = prefix;
        this.code = code;
    }

    public static ActivationCode parse(String raw) throws IOException {
        // NFKC folds compatibility forms, such as full-width letters, before whitespace code
        // points are dropped.
        raw = Normalizer.normalize(raw, Normalizer.Form.NFKC);
        StringBuilder normalized = new StringBuilder(raw.length());
        raw.codePoints().filter(new NonWhitespaceTest()).forEach(new CodePointSink(0, normalized));
        raw = normalized.toString();
        if (raw.matches("")) return new ActivationCode(primaryUrl, raw);
        try {
            URI uri = new URI(raw);
            String fragment = uri.getRawFragment();
            // A link passes only with https, either host in any case, no user info or query, path
            // exactly /activate, no port or 443, and a fragment of code= plus GENY- and 32
            // letters, digits, underscores or hyphens; substring(5) then drops the code= part.
            if ("https".equals(uri.getScheme()) && (primaryHost.equalsIgnoreCase(uri.getHost())
                    || secondaryHost.equalsIgnoreCase(uri.getHost()))
                    && uri.getUserInfo() == null && uri.getRawQuery() == null && "/activate".equals(uri.getRawPath())
                    && (uri.getPort() == -1 || uri.getPort() == 443) && fragment != null
                    && fragment.matches("code=GENY-[A-Za-z0-9_-]{32}"))
                return new ActivationCode(primaryUrl, fragment.substring(5));
        } catch (URISyntaxException ignored) {
        }
        // Anything else, including text that is not a valid URI, ends in a bare IOException.
        throw new IOException();
    }

    // Each byte is XORed with 0x5A to recover the ASCII text.
    public static String decodeXor(byte[] encoded) {
        byte[] decoded = new byte[encoded.length];
        for (int index = 0; index < encoded.length; index++)
            decoded[index] = (byte) (encoded[index] ^ 0x5A);
        return new String(decoded, StandardCharsets.US_ASCII);
    }
}
