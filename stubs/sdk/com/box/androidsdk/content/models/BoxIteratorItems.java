// Stand-in for the Box Android SDK: only the members this project calls, written from its callers.
// One page of items: the "entries" of a folder listing or a search answer.
package com.box.androidsdk.content.models;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;

public class BoxIteratorItems implements Iterable<BoxItem> {
    private final ArrayList<BoxItem> entries = new ArrayList<BoxItem>();

    public BoxIteratorItems(JSONObject json) {
        JSONArray array = json.optJSONArray("entries");
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject item = array.optJSONObject(i);
            String type = item.optString("type");
            entries.add("file".equals(type) ? new BoxFile(item) : "folder".equals(type) ? new BoxFolder(item) : new BoxItem(item));
        }
    }

    public ArrayList<BoxItem> getEntries() {
        return entries;
    }

    @Override
    public Iterator<BoxItem> iterator() {
        return entries.iterator();
    }
}
