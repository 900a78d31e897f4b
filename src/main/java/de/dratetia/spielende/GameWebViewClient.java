/*
 * Keeps a WebView on the game's own site. The base domain (the last two host labels) is worked out
 * once from the given domain. Each link is compared against it: links with the same base domain
 * load in the same view, and all other links are only logged.
 */
package de.dratetia.spielende;

import android.net.Uri;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class GameWebViewClient extends WebViewClient {

    private final String LOG_TAG = GameWebViewClient.class.getSimpleName();


    protected GameWebViewClient(String domain) {
        mDomain = getBaseDomain(domain);
    }


    private String mDomain;


    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {

        Log.d(LOG_TAG, "URL " + url);

        // A URL with no host, such as a relative or opaque URI, gives null and is treated as
        // outside the domain.
        String fullDomain = Uri.parse(url).getHost();
        String baseDomain = fullDomain != null ? getBaseDomain(fullDomain) : null;

        if (baseDomain != null && baseDomain.equals(mDomain)) {
            view.loadUrl(url);
        }
        else {
            tempLoadUrl(url);
        }

        // The method returns true in both branches, so the WebView never handles a navigation by
        // itself.
        return true;
    }


    // URLs outside the game's domain are only logged
    public void tempLoadUrl (String url) {
        Log.d("debug", "load url");
        Log.d("debug",url);
    }

    // returns the last two labels of the host, e.g. "a.b.c.com" -> "c.com"
    private String getBaseDomain(String host) {

        int startIndex = 0;
        int nextIndex = host.indexOf('.');
        int lastIndex = host.lastIndexOf('.');

        // The loop moves past one label for each dot before the last one. For "x.y.z", nextIndex=1
        // and lastIndex=3, so startIndex becomes 2, nextIndex becomes 3, and "y.z" is returned. A
        // host with no dot or only one dot comes back unchanged.
        while (nextIndex < lastIndex) {
            startIndex = nextIndex + 1;
            nextIndex = host.indexOf('.', startIndex);
        }

        return startIndex > 0 ? host.substring(startIndex) : host;
    }
}
