/*
 * Ad placed in a caller's LinearLayout, plus pause, resume and destroy hooks.
 */
package com.alrinex.fileexplorer.ads;

import android.widget.LinearLayout;

public interface AdViewProxy {
    void showAd(LinearLayout container);

    void removeAd();

    void destroy();

    void pause();

    void resume();
}
