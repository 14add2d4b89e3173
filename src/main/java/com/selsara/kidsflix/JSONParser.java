/*
 * Reads the whole response at the URL into memory, decodes it as UTF-8 and parses it as one JSON
 * object. A failed request, a body that is an array or malformed JSON all give null, so callers
 * cannot tell these cases apart.
 */
package com.selsara.kidsflix;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class JSONParser {

    // Returns the JSON object at the url, or null when the request or the parse fails
    public JSONObject getJSONFromUrl(String url) {
        try (InputStream in = new URL(url).openStream()) {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            Utilities.copy(in, body);
            return new JSONObject(body.toString("UTF-8"));
        } catch (IOException | JSONException e) {
            return null;
        }
    }
}
