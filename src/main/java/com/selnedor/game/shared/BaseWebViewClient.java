package com.selnedor.game.shared;

import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Keeps links inside the game's WebView, but for e-mail and store links, which go through the
 * activity's openHTMLFile.
 */
public class BaseWebViewClient extends WebViewClient
{
    protected final GameActivityBase m_activity;

    public BaseWebViewClient(GameActivityBase activity)
    {
        m_activity = activity;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url)
    {
        if(url.startsWith("mailto:") || url.startsWith("play:") || url.startsWith("market:"))
        {
            m_activity.openHTMLFile(url, false);
        }
        else
        {
            view.loadUrl(url);
        }
        return true;
    }
}
