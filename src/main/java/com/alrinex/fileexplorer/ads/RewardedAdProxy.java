/*
 * Rewarded ad contract: load results arrive through LoadingCallback, display and reward events
 * through Callback, and getLoadState reports load progress.
 */
package com.alrinex.fileexplorer.ads;

public interface RewardedAdProxy {
    enum LoadState {
        None, Loading, LoadSuccess, LoadFailure
    }

    interface LoadingCallback {
        void onRewardedAdLoaded();

        void onRewardedAdFailedToLoad();
    }

    interface Callback {
        void onUserEarnedReward();

        void onRewardedAdOpened();

        void onRewardedAdClosed();

        void onRewardedAdFailedToShow();
    }

    LoadState getLoadState();

    void loadRewardedAd(LoadingCallback callback);

    void showRewardedAd(Callback callback);
}
