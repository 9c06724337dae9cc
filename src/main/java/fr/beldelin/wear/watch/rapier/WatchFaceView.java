/*
 * Plugs the shared WatchFacePainter into the base view so the view draws this watch face.
 */
package fr.beldelin.wear.watch.rapier;

import android.content.Context;

import fr.beldelin.wear.watch.common.WatchFacePainter;
import fr.beldelin.wear.watch.framework.AbstractWatchFacePainter;
import fr.beldelin.wear.watch.frameworkmobile.AbstractWatchFaceView;

public class WatchFaceView extends AbstractWatchFaceView {

    public WatchFaceView(Context context, Boolean isWidget) {
        super(context, isWidget);
    }


    @Override
    protected AbstractWatchFacePainter createPainter() {
       // Builds a new painter from the view's context, config and widget flag, and passes the view
       // itself as the host.
       return new WatchFacePainter(mContext, this, null, mConfig, mIsWidget);
    }

}
