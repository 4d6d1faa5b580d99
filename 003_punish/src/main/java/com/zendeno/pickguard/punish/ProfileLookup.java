/*
 * Looks up a player profile by name, case-insensitively, in a JSON array of objects that each
 * carry "name" and "uuid" fields. The file variant reads the text and delegates to the JSON
 * variant. Missing input, unreadable files, malformed JSON and no match all return null instead of
 * throwing.
 */
package com.zendeno.pickguard.punish;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;

public final class ProfileLookup {

    public static Profile findProfileInFile(File usercache, String name) {
        if (usercache == null || name == null || !usercache.isFile()) return null;
        try {
            return findProfileInJson(ConfigReader.readFile(usercache).text, name);
        } catch (IOException e) {
            return null;
        }
    }

    public static Profile findProfileInJson(String json, String name) {
        if (json == null || name == null) return null;
        JsonElement root;
        try {
            // Gson reports malformed JSON with runtime exceptions, so catching RuntimeException
            // turns bad input into null.
            root = new Gson().fromJson(json, JsonElement.class);
        } catch (RuntimeException e) {
            return null;
        }
        if (root == null || !root.isJsonArray()) return null;
        JsonArray array = root.getAsJsonArray();
        for (JsonElement element : array) {
            if (element == null || !element.isJsonObject()) continue;
            JsonObject object = element.getAsJsonObject();
            String storedName = getJsonString(object, "name");
            // An entry whose uuid does not survive ChatText.normalizeUuid (it yields null) is
            // skipped even if its name matches.
            String uuid = ChatText.normalizeUuid(getJsonString(object, "uuid"));
            // The first matching entry in array order wins, and the returned name keeps the stored
            // casing, not the queried one.
            if (storedName != null && uuid != null && storedName.equalsIgnoreCase(name)) {
                return new Profile(uuid, storedName);
            }
        }
        return null;
    }

    private static String getJsonString(JsonObject object, String key) {
        JsonElement element = object.get(key);
        // Objects and arrays yield null, while numbers and booleans come back as their string form
        // through getAsString.
        if (element == null || element.isJsonNull() || !element.isJsonPrimitive()) return null;
        return element.getAsString();
    }

    public static final class Profile {
        public final String uuid;
        public final String name;

        Profile(String uuid, String name) {
            this.uuid = uuid;
            this.name = name;
        }
    }

}
