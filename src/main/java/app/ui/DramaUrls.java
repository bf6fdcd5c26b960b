/*
 * Converts series page URLs between a fixed external prefix and this app's own hosts. Both
 * directions accept only a "serie" or "series" segment followed by one lowercase slug of at most
 * 200 characters.
 */
package app.ui;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.regex.Pattern;

public abstract class DramaUrls {
  /**
   * Host taken from ActivationCode.primaryUrl when the class loads; canonical URLs are built on
   * it.
   */
  public static final String host = URI.create(ActivationCode.primaryUrl).getHost();
  public static final Pattern slugPattern = Pattern.compile("[a-z0-9][a-z0-9-]{0,199}");
  public static final Pattern seriesPattern = Pattern.compile("serie|series");

  public static String toCanonicalUrl(String path) {
    String[] array;
    // Only the exact lowercase prefix matches, and substring(24) drops its 24 characters.
    // Splitting with -1 keeps a trailing empty part, so ".../series/abc/" gives three parts and
    // returns "" like any other mismatch, never null.
    if (path != null && path.startsWith("https://dramenia.com/fr/")) {
      array = path.substring(24).split("/", -1);
      if (array.length == 2
          && seriesPattern.matcher(array[0]).matches()
          && slugPattern.matcher(array[1]).matches()) {
        return "https://" + host + "/" + array[0] + "/" + array[1];
      }
    }
    return "";
  }

  public static String toDrameniaUrl(String url) {
    if (url != null) {
      try {
        URI uri = new URI(url.trim());
        String rawPath = uri.getRawPath();
        // Needs https on either activation host, no user info, the default or 443 port, and no
        // query; a malformed URI returns null.
        if ("https".equalsIgnoreCase(uri.getScheme())) {
          String host = uri.getHost();
          boolean knownHost = host != null && (host.equalsIgnoreCase(ActivationCode.primaryHost)
              || host.equalsIgnoreCase(ActivationCode.secondaryHost));
          if (knownHost
              && uri.getUserInfo() == null
              && (uri.getPort() == -1 || uri.getPort() == 443)
              && rawPath != null) {
            String path = uri.getRawQuery();
            if (path == null) {
              // One trailing slash is dropped, and the raw path is matched, so percent-escapes
              // fail the slug pattern. Example: "/series/my-show/" splits into "", "series" and
              // "my-show" and maps to the external prefix plus "series/my-show".
              if (rawPath.endsWith("/")) path = rawPath.substring(0, rawPath.length() - 1);
              else path = rawPath;
              String[] split = path.split("/", -1);
              if (split.length == 3
                  && split[0].isEmpty()
                  && seriesPattern.matcher(split[1]).matches()
                  && slugPattern.matcher(split[2]).matches()) {
                return "https://dramenia.com/fr/" + split[1] + "/" + split[2];
              }
            }
          }
        }
      } catch (URISyntaxException e) {
      }
    }
    return null;
  }
}
