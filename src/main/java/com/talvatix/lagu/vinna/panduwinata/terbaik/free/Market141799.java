/*
 * Opens this app's store page in whichever market the build targets, starting from the
 * Market141799_sublink string resource. Each branch hands MarketLauncher.openLink an app-scheme
 * URI together with a web URL.
 */
package com.talvatix.lagu.vinna.panduwinata.terbaik.free;

import android.content.Context;
import android.content.res.Resources;
import android.widget.Toast;

public class Market141799 {


    public void runIntent(Context context) {
        Resources resources = context.getApplicationContext().getResources();

        String appId = resources.getString(R.string.Market141799_sublink);

        if (MarketLauncher.isAmazon()) {
            // Open link with Amazon's market URI scheme
            appId = MarketLauncher.resolveAmazonId(appId);
            // An empty resolved id shows a toast instead of opening anything.
            if (appId.length() > 0) {
                String appIdUri = "amzn://apps/" + appId;
                String webLink = "http://www.amazon.com/gp/mas/dl/" + appId;
                MarketLauncher.openLink(context, appIdUri, webLink);
            }
            else {
                Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
            }

        } else if (MarketLauncher.isAlternate()) {
            String link = MarketLauncher.resolveId(context, appId);
            // A null or empty link is ignored with no message to the user.
            if (link != null && !link.equals("")) {
                MarketLauncher.openLink(context, link, link);
            }

        } else { // Google Play
            String appIdUri = "market://" + appId;
            String webLink;
            if (appId.startsWith("details?") || appId.startsWith("developer?")) {
                webLink = "http://play.google.com/store/apps/" + appId;
            } else if (appId.startsWith("dev?")) {
                webLink = "https://play.google.com/store/apps/" + appId;
            } else {
                webLink = "http://play.google.com/store/" + appId;
            }
            MarketLauncher.openLink(context, appIdUri, webLink);
        }
    }

}
