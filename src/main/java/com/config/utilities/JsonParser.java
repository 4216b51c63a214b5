/*
 * Wraps Gson's parser with helpers that turn unparsable text, missing keys and JSON nulls into
 * null or -1 instead of exceptions.
 */
package com.config.utilities;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

public class JsonParser {

    /**
     * Returns null when the text is not a JSON object.
     */
    public static JsonObject jsonObject(String text) {
        try {
            JsonElement element = com.google.gson.JsonParser.parseString(text);
            return element.isJsonObject() ? element.getAsJsonObject() : null;
        } catch (JsonParseException e) {
            return null;
        }
    }

    /**
     * Returns -1 when the key is missing or null.
     */
    public static int getInteger(String key, JsonObject object) {
        JsonElement element = object.get(key);
        // A present value that isn't numeric, such as "abc", still throws from getAsInt, and a
        // stored -1 looks the same as a missing key.
        return element == null || element.isJsonNull() ? -1 : element.getAsInt();
    }

    public static String getString(String key, JsonObject object) {
        JsonElement element = object.get(key);
        return element == null || element.isJsonNull() ? null : element.getAsString();
    }
}
