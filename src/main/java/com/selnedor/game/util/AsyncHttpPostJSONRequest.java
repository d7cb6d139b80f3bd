/*
 * Sends the second execute parameter as a UTF-8 JSON body by POST to the URL in the first, reusing
 * the base class's connection, status check and reply reading.
 */
package com.selnedor.game.util;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;

/**
 * POST of a JSON body: execute(url, body).
 */
public class AsyncHttpPostJSONRequest extends AsyncHttpRequest
{
    public AsyncHttpPostJSONRequest(int cookie, Listener listener)
    {
        super(cookie, listener);
    }

    @Override
    protected void prepareRequest(HttpURLConnection connection, String... params) throws IOException
    {
        byte[] body = params[1].getBytes("UTF-8");
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
        // The length is the byte count, not the character count: a body of "é" is one character
        // but two bytes. It is set before getOutputStream opens the stream.
        connection.setFixedLengthStreamingMode(body.length);
        OutputStream out = connection.getOutputStream();
        out.write(body);
        out.close();
    }
}
