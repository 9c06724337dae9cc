/*
 * Stand-in for the ad network's banner: a plain grey strip that names the ad unit it stands for.
 */
package standin.ads;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

public class AdBanner extends TextView {
    public AdBanner(Context context, String appId, String adUnitId) {
        super(context);
        setText("Ad · " + adUnitId);
        setTextColor(Color.BLACK);
        setBackgroundColor(Color.rgb(0xE0, 0xE0, 0xE0));
        setGravity(Gravity.CENTER);
        setMinHeight((int) (50 * context.getResources().getDisplayMetrics().density));
    }
}
