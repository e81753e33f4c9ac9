// Stand-in for the Box Android SDK: only the members this project calls, written from its callers.
package com.box.androidsdk.content.models;

import org.json.JSONObject;

public class BoxUser {
    private final JSONObject json;

    public BoxUser(JSONObject json) {
        this.json = json;
    }

    public String getId() {
        return json.optString("id", null);
    }

    public String getLogin() {
        return json.optString("login", null);
    }
}
