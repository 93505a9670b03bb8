// Stand-in for the ad network: loads fill at once; a full-screen ad prints its showing and closes, a
// rewarded one with its reward; a banner is a placeholder View.
package services;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

public class AdNetwork {
    public static final String BANNER = "banner", INTERSTITIAL = "interstitial", REWARDED = "rewarded";

    public static class Ad {
        public final String kind, unitId;
        /** Null for a full-screen ad. */
        public View banner;

        public Ad(Context context, String kind, String unitId) {
            this.kind = kind;
            this.unitId = unitId;
            if (BANNER.equals(kind)) {
                TextView view = new TextView(context);
                view.setText("AD");
                view.setTextColor(Color.WHITE);
                view.setBackgroundColor(Color.rgb(21, 101, 192));
                banner = view;
            }
        }

        public void show(Runnable onClosed) {
            System.out.println("AdNetwork: " + kind + " " + unitId + " shown and closed"
                    + (REWARDED.equals(kind) ? ", reward 1" : ""));
            onClosed.run();
        }
    }

    public static void onPause() {
        System.out.println("AdNetwork: paused");
    }

    public static void onResume() {
        System.out.println("AdNetwork: resumed");
    }

    public static void openTestSuite(String unitId) {
        System.out.println("AdNetwork: test suite for " + unitId);
    }
}
