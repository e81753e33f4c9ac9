// Stand-in for the Box Android SDK: only the members this project calls, written from its callers.
package com.box.androidsdk.content;

import com.box.androidsdk.content.requests.BoxResponse;

public class BoxFutureTask {
    public interface OnCompletedListener {
        void onCompleted(BoxResponse response);
    }
}
