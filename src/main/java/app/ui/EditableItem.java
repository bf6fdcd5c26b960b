/*
 * Mutable record with an id, label, tags, LinkEntry items, source, group, an extras map, a note, a
 * position and an update time. copy builds a new instance: tags and extras go into new containers
 * holding the same elements.
 */
package app.ui;

import java.util.ArrayList;
import java.util.LinkedHashMap;

public final class EditableItem {
    public String id;
    public long updatedAt;
    public String label = "";
    public final ArrayList tags = new ArrayList();
    public final ArrayList items = new ArrayList();
    public String source = "";
    public String group = "";
    public final LinkedHashMap extras = new LinkedHashMap();
    public String note = "";
    /**
     * Starts at -1 until a caller sets it; copy carries it over unchanged.
     */
    public int position = -1;

    public final EditableItem copy() {
        EditableItem entry = new EditableItem();
        entry.id = id;
        entry.label = label;
        entry.tags.addAll(tags);
        ArrayList itemList = items;
        int itemCount = itemList.size();
        for (int itemIndex = 0; itemIndex < itemCount; itemIndex++) {
            LinkEntry recentTitle = (LinkEntry) itemList.get(itemIndex);
            // Each LinkEntry is rebuilt from its label, url and description, so the copy shares no
            // LinkEntry objects with the original.
            LinkEntry recent = new LinkEntry(recentTitle.label, recentTitle.url, recentTitle.description);
            entry.items.add(recent);
        }
        entry.source = source;
        entry.group = group;
        entry.extras.putAll(extras);
        entry.note = note;
        entry.position = position;
        entry.updatedAt = updatedAt;
        return entry;
    }
}
