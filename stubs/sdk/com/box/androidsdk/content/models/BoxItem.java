// Stand-in for the Box Android SDK: only the members this project calls, written from its callers.
// An item (file or folder) as Box API v2 returns it in JSON.
package com.box.androidsdk.content.models;

import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class BoxItem {
    protected final JSONObject json;

    public BoxItem(JSONObject json) {
        this.json = json;
    }

    public String getId() {
        return json.optString("id", null);
    }

    public String getType() {
        return json.optString("type", null);
    }

    public String getName() {
        return json.optString("name", null);
    }

    public Long getSize() {
        return json.has("size") ? json.optLong("size") : null;
    }

    public Date getModifiedAt() {
        try {
            return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US).parse(json.getString("modified_at"));
        } catch (Exception e) {
            return null;
        }
    }
}
