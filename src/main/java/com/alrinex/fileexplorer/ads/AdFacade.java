/*
 * Chooses an ad provider from two boolean resources, checking the AdMob flag first so it wins when
 * both are set, and builds that provider's implementation by reflection through its constructor
 * that takes the Activity. Each method returns null or does nothing when no flag matches, or when
 * loading, construction or the cast throws. Exceptions are logged rather than rethrown, so callers
 * must handle a null proxy.
 */
package com.alrinex.fileexplorer.ads;

import app.util.MediaTypes;

import android.app.Activity;

import com.alrinex.fileexplorer.R;

import java.lang.reflect.Constructor;

public class AdFacade {
    /**
     * Used for the flag lookups on each call and passed to every implementation this class
     * constructs.
     */
    private Activity activity;

    public AdFacade(Activity activity) {
        this.activity = activity;
    }

    private boolean useAdmob() {
        return activity.getResources().getBoolean(R.bool.use_admob);
    }

    private boolean useTencentAds() {
        return activity.getResources().getBoolean(R.bool.use_tencent_ads);
    }

    // Ad implementations are loaded by name so that the provider modules stay optional
    public AdViewProxy getAdViewProxy() {
        try {
            Class clazz = null;
            if (useAdmob())
                clazz = Class.forName("com.alrinex.fileexplorer.ads.admob.AdViewProxyImpl");
            else {
                if (useTencentAds()) {
                    clazz = Class.forName("com.alrinex.fileexplorer.ads.tencent.AdViewProxyImpl");
                }
            }
            if (clazz != null) {
                // The class needs a public constructor with exactly one Activity parameter;
                // otherwise NoSuchMethodException is caught below and null is returned.
                Constructor c = clazz.getConstructor(new Class[]{Activity.class});
                return (AdViewProxy) c.newInstance(activity);
            }
        } catch (Exception e) {
            MediaTypes.logException(e);
        }
        return null;
    }

    /**
     * Only the AdMob provider is looked up here, so with only the Tencent flag set this returns
     * null.
     */
    public RewardedAdProxy getRewardAdProxy() {
        try {
            Class clazz = null;
            if (useAdmob())
                clazz = Class.forName("com.alrinex.fileexplorer.ads.admob.RewardedAdProxyImpl");
            if (clazz != null) {
                Constructor c = clazz.getConstructor(new Class[]{Activity.class});
                return (RewardedAdProxy) c.newInstance(activity);
            }
        } catch (Exception e) {
            MediaTypes.logException(e);
        }
        return null;
    }

    public void initAdMoudle() {
        try {
            Class clazz = null;
            if (useAdmob())
                clazz = Class.forName("com.alrinex.fileexplorer.ads.admob.AdInitializerProxyImpl");
            else {
                if (useTencentAds()) {
                    clazz = Class.forName("com.alrinex.fileexplorer.ads.tencent.AdInitializerProxyImpl");
                }
            }
            // With no provider flag set this does nothing; load or init failures are logged and
            // are swallowed.
            if (clazz != null) {
                Constructor c = clazz.getConstructor(new Class[]{Activity.class});
                // The instance is not kept; running its initialization is its only use.
                AdInitializerProxy proxy = (AdInitializerProxy) c.newInstance(activity);
                proxy.initializeModule();
            }
        } catch (Exception e) {
            MediaTypes.logException(e);
        }
    }

}
