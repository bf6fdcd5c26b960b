/*
 * Resolves one episode source in the background and publishes the result through future. run first
 * checks the cache by the variant ids, and otherwise resolves the source and caches it. finish
 * always completes the future, with null on failure. It then removes this task from
 * EpisodeSources.inFlightFetches under each id.
 */
package app.ui;

import android.util.Log;

import java.util.concurrent.CompletableFuture;

public final class PrefetchTask implements Runnable {
  public final String[] ids;
  public final CompletableFuture future;
  public final String source;
  public final int flags;
  public final String region;

  public PrefetchTask(String source, int flags, String region, String[] variantIds) {
    this.future = new CompletableFuture();
    this.source = source;
    this.flags = flags;
    this.region = region;
    this.ids = variantIds;
  }

  public final void finish(EditableItem result) {
    this.future.complete(result);
    // The two-argument remove drops an entry only while it still maps to this task, so a newer
    // fetch under the same id stays registered.
    for (String id : this.ids) EpisodeSources.inFlightFetches.remove(id, this);
  }

  @Override
  public void run() {
    EditableItem resolved = null;
    try {
      resolved = EpisodeSources.getCachedSource(this.ids);
      if (resolved == null) {
        resolved =
            EpisodeSources.resolveSource(this.source, this.flags, this.region, false, new ResolveTask(null));
        EpisodeSources.cacheSource(resolved, this.ids);
      }
    } catch (CodedIOException ex) {
      Log.i("GenyPlay", "prefetch " + c0.FailureReasons.name(ex.code) + ": " + ex.getMessage());
    } catch (RuntimeException | StackOverflowError | OutOfMemoryError uiError) {
      Log.i("GenyPlay", "prefetch failed: " + uiError.getClass().getSimpleName());
    } finally {
      finish(resolved);
    }
  }
}
