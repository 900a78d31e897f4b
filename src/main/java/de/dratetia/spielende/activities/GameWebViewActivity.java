/*
 * Reads the game's url and name from the starting intent's extras and shows the name as the title.
 * It loads the url in a WebView with JavaScript on. The WebView's client is given the url's host,
 * and later links are judged against it.
 */
package de.dratetia.spielende.activities;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;

import de.dratetia.spielende.GameWebViewClient;

/**
 * Shows a game's web page. Links stay in the view while they are on the game's base domain.
 */
public class GameWebViewActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The intent must carry extras; without them data is null and the next line throws.
        Bundle data = getIntent().getExtras();
        String url = data.getString("url");
        setTitle(data.getString("name"));

        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new GameWebViewClient(Uri.parse(url).getHost()) {});
        setContentView(webView);

        webView.loadUrl(url);
    }
}
