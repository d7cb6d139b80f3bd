/*
 * Runs one HTTP request on a background thread and hands the result to the listener.
 * doInBackground opens the connection, lets prepareRequest add a method and body, checks the
 * status and reads the whole reply; onPostExecute then calls the listener. A network error or a
 * non-2xx status arrives there as a null result and becomes onRequestFailed.
 */
package com.selnedor.game.util;

import android.os.AsyncTask;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * GET of execute(url) off the UI thread; the listener hears the answer's body, or the failure, on
 * the UI thread, with the cookie given at creation.
 */
public class AsyncHttpRequest extends AsyncTask<String, Void, String>
{
    public interface Listener
    {
        void onRequestSucceeded(int request_cookie, String resultMessage);

        void onRequestFailed(int request_cookie);
    }

    /**
     * Applied to both connecting and reading, so a stalled server fails after 15 seconds at either
     * stage.
     */
    private static final int TIMEOUT_MS = 15000;

    /**
     * Passed back unchanged, so one listener can tell its requests apart.
     */
    private final int m_cookie;
    private final Listener m_listener;

    public AsyncHttpRequest(int cookie, Listener listener)
    {
        m_cookie = cookie;
        m_listener = listener;
    }

    /**
     * Fills the request before it is sent; a GET needs nothing.
     */
    protected void prepareRequest(HttpURLConnection connection, String... params) throws IOException
    {
    }

    @Override
    protected String doInBackground(String... params)
    {
        try
        {
            HttpURLConnection connection = (HttpURLConnection) new URL(params[0]).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            try
            {
                prepareRequest(connection, params);
                // Only 2xx answers count: 200 or 204 divide to 2, while 304 or 404 give 3 or 4 and
                // a failure without reading the body.
                if(connection.getResponseCode() / 100 != 2)
                    return null;

                InputStream in = connection.getInputStream();
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int count;
                while((count = in.read(buffer)) != -1)
                    body.write(buffer, 0, count);
                in.close();
                // The body is decoded as UTF-8 whatever charset the server states.
                return body.toString("UTF-8");
            }
            finally
            {
                // Runs on every path, including the early return and exceptions.
                connection.disconnect();
            }
        }
        catch(IOException e)
        {
            // Only IOExceptions are caught here, and they become a null result.
            Log.e("AsyncHttpRequest", params[0] + ": " + e);
            return null;
        }
    }

    @Override
    protected void onPostExecute(String result)
    {
        if(result != null)
            m_listener.onRequestSucceeded(m_cookie, result);
        else
            m_listener.onRequestFailed(m_cookie);
    }
}
