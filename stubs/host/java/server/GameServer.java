// Stand-in for the game's servers (game-server.example and json-server.example), which are not
// rebuilt: a small HTTP server on this machine. The game reaches it through the JVM's standard
// http.proxyHost and http.proxyPort settings, so no request leaves the machine.
//   /save?device_id=D&coins=N&secret=S  keeps N coins for D and answers N
//   /load?device_id=D&secret=S          answers D's coins (0 for a new device)
//   /rest (POST)                        answers the posted JSON
// A secret that is not the MD5 of the device id (and coins) and the salt is answered "invalid secret".
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class GameServer
{
    private final HttpServer m_server;
    private final String m_salt;
    private final Map<String, Integer> m_coins = new ConcurrentHashMap<String, Integer>();

    public GameServer(String salt) throws IOException
    {
        m_salt = salt;
        // Listens only on the loopback address, on a port the system picks because 0 is passed, so
        // callers must read port() after construction.
        m_server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        m_server.createContext("/save", new HttpHandler()
        {
            @Override
            public void handle(HttpExchange exchange) throws IOException
            {
                Map<String, String> query = query(exchange);
                String device = query.get("device_id");
                String coins = query.get("coins");
                // The expected secret is the MD5 of the device id, coins and salt joined with no
                // separator, written as 32 lowercase hex digits. A mismatch still gets status 200.
                if(!md5(device + coins + m_salt).equals(query.get("secret")))
                {
                    reply(exchange, 200, "invalid secret");
                    return;
                }
                m_coins.put(device, Integer.valueOf(coins));
                reply(exchange, 200, coins);
            }
        });
        m_server.createContext("/load", new HttpHandler()
        {
            @Override
            public void handle(HttpExchange exchange) throws IOException
            {
                Map<String, String> query = query(exchange);
                String device = query.get("device_id");
                if(!md5(device + m_salt).equals(query.get("secret")))
                {
                    reply(exchange, 200, "invalid secret");
                    return;
                }
                reply(exchange, 200, String.valueOf(m_coins.containsKey(device) ? m_coins.get(device) : 0));
            }
        });
        m_server.createContext("/rest", new HttpHandler()
        {
            @Override
            public void handle(HttpExchange exchange) throws IOException
            {
                if(!"POST".equals(exchange.getRequestMethod()))
                {
                    reply(exchange, 405, "POST only");
                    return;
                }
                InputStream in = exchange.getRequestBody();
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                in.transferTo(body);
                reply(exchange, 200, body.toString(StandardCharsets.UTF_8));
            }
        });
        m_server.start();
    }

    public int port()
    {
        return m_server.getAddress().getPort();
    }

    public void stop()
    {
        m_server.stop(0);
    }

    private static Map<String, String> query(HttpExchange exchange)
    {
        Map<String, String> result = new HashMap<String, String>();
        String query = exchange.getRequestURI().getRawQuery();
        if(query != null)
        {
            for(String pair : query.split("&"))
            {
                int eq = pair.indexOf('=');
                if(eq > 0)
                    result.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return result;
    }

    private static String md5(String text)
    {
        try
        {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, digest));
        }
        catch(Exception e)
        {
            throw new IllegalStateException(e);
        }
    }

    private static void reply(HttpExchange exchange, int status, String text) throws IOException
    {
        byte[] body = text.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }
}
