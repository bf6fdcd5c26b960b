/*
 * Compiles one pattern for https series URLs on either of two hosts. The path accepts "serie" or
 * "series", followed by a slug of 1 to 200 lowercase letters, digits or hyphens that does not
 * start with a hyphen.
 */
package app.ui;

import java.net.URI;
import java.util.regex.Pattern;

public abstract class SeriesUrlPattern {

  public static final Pattern seriesUrl =
      Pattern.compile(
          "https://(?:"
              + Pattern.quote(DramaUrls.host)
              + "|"
              + Pattern.quote(URI.create(ActivationCode.secondaryUrl).getHost())
              + ")/series?/[a-z0-9][a-z0-9-]{0,199}");
  public static boolean ready;
}
