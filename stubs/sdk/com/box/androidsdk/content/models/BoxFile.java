// Stand-in for the Box Android SDK: only the members this project calls, written from its callers.
package com.box.androidsdk.content.models;

import org.json.JSONObject;

public class BoxFile extends BoxItem {
    public BoxFile(JSONObject json) {
        super(json);
    }
}
