// Stand-in for Media3's an unidentified result builder (library not served; readable name in the first commit): only the members callers use.
package app.core.support;

import com.google.common.collect.ImmutableList;

import app.items.Item;
import app.render.Options;
import app.render.RenderState;

public final class ResultBuilder {
    public Object items;
    public Object first;
    public Object last;
    public Object cached;
    public Object options;
    public Object published;

    public static Item build(RenderState state, ImmutableList items, Item first, Options options) {
        return first;
    }

    public void publish(Object result) {
        this.published = result;
    }
}
