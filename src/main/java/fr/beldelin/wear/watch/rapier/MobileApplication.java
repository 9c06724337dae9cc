/*
 * Supplies app-specific values to the shared mobile framework base class: resource strings, the
 * config and watch-face view classes, and a preview drawable.
 */
package fr.beldelin.wear.watch.rapier;

import fr.beldelin.wear.watch.frameworkmobile.AbstractMobileApplication;

public class MobileApplication extends AbstractMobileApplication {
    /**
     * Each string getter looks up its resource on every call, with no caching.
     */
    public String      getWearCapability() {return getResources().getString(R.string.capabilityWear);}
    public Class<?>    getConfigClass() {return WatchFaceCompanionConfigActivity.class;}
    public Class<?>    getWatchFaceViewClass() {return WatchFaceView.class;}
    public String      getOwmId() {return getResources().getString(R.string.openweatherID);}
    public String      getAdAppId() {return getResources().getString(R.string.adAppId);}
    public String      getAdUnitId() {return getResources().getString(R.string.adUnitId);}
    public String      getAppName() {return getResources().getString(R.string.app_name);}
    public String      getAppNameWF() {return getResources().getString(R.string.app_name_wf);}
    /**
     * Returns a drawable resource ID rather than a resolved string or image.
     */
    public int         getPreviewIcon() {return R.drawable.preview_analog;}
}
