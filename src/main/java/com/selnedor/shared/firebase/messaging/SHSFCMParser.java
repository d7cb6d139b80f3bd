package com.selnedor.shared.firebase.messaging;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Reads the JSON object of a push message's "data" field as flat key/value pairs.
 */
public final class SHSFCMParser
{
    /**
     * Every value as its string; null for missing or malformed JSON.
     */
    public static Map<String, String> parse(String json)
    {
        if(json == null)
            return null;

        try
        {
            JSONObject object = new JSONObject(json);
            Map<String, String> result = new HashMap<String, String>();
            Iterator<String> keys = object.keys();
            while(keys.hasNext())
            {
                String key = keys.next();
                result.put(key, object.getString(key));
            }
            return result;
        }
        catch(JSONException e)
        {
            Log.e("SHSFCMParser", "malformed data: " + e.getMessage());
            return null;
        }
    }
}
