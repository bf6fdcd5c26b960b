// Stand-in for Media3's HLS content-steering controller (library not served; readable name in the first commit): only the members callers use.
package app.pathway;

import android.net.Uri;

import com.google.common.collect.ImmutableList;

import java.util.HashSet;
import java.util.List;

import app.compat.ValueBox;
import app.steering.PathwayClone;
import app.steering.UriReplacement;

public final class PathwayController {
    public boolean ready;
    public final HashSet<String> pendingIds = new HashSet<>();
    public final HashSet<String> knownPathways = new HashSet<>();
    public Object steering;
    public ImmutableList variants = ImmutableList.of();
    public List firstRenditions;
    public List secondRenditions;
    public List thirdRenditions;
    public ValueBox trackerHolder;

    public void scheduleUpdate(long delayMs) {
    }

    public void reload() {
    }

    /** The base URI with the replacement's host applied when it has one. */
    public static Uri.Builder uriBuilder(Uri baseUri, UriReplacement replacement) {
        Uri.Builder builder = baseUri.buildUpon();
        if (replacement.host != null) {
            builder.authority(replacement.host);
        }
        return builder;
    }

    public static void addClones(PathwayClone clone, List renditions, ImmutableList.Builder cloneUris,
            ImmutableList.Builder baseUris) {
    }
}
