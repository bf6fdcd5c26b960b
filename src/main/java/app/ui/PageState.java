/*
 * Tracks one catalogue page: its items, seen keys, cache, adapter, loading flags and a generation
 * counter. reset stops the current request and bumps the generation. hasPending computes a yes/no
 * answer from the page kind, the language setting and the load state.
 */
package app.ui;

import android.os.Parcelable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

public final class PageState {
    public final CatalogueView catalogue;
    public final ArrayList items;
    public final HashSet seenKeys;
    public final HashMap cache;
    public final CatalogAdapter2 adapter;
    public int state;
    public String query;
    public int generation;
    public CallbackDispatcher request;
    public boolean loading;
    public int retryCount;
    public int loadAttempts;
    public boolean loaded;
    public Parcelable savedState;
    public final int kind;
    public final String key;
    public boolean paused;
    /** The dubbed rail's page being loaded adds to titles already shown. */
    public boolean appending;

    public PageState(CatalogueView catalogue, int kind, String key) {
        this.catalogue = catalogue;
        items = new ArrayList();
        seenKeys = new HashSet();
        cache = new HashMap();
        adapter = new CatalogAdapter2(catalogue, this, 1);
        state = 0;
        query = "";
        this.kind = kind;
        this.key = key;
    }

    public final void reset() {
        generation++;
        CatalogueView.cancelRequest(request);
        request = null;
        loading = false;
        // Only state 1 is rolled back to 0; any other state survives a reset.
        if (state == 1) {
            state = 0;
        }
    }

    public final void cancelLoad() {
        adapter.a.b();
    }

    public final boolean hasPending() {
        // Kind 0 answers from the item count alone. Kind 1 always answers false when English is
        // selected. Otherwise the result is false only in state 2 with no items, no load running
        // and nothing loaded.
        return kind == 0 ? !items.isEmpty() : (kind != 1 || !TunnelHelper.useEnglish) && (state != 2 || !items.isEmpty() || loading || loaded);
    }
}
