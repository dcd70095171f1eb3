/*
 * Each instance wraps one private SharedPreferences file and one Gson. Lists go in as JSON text
 * via setDataList. They come back as untyped values (getDataList), as instances of a given class
 * (getObjectList), or as the raw text (getJson).
 */
package com.valterix.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

/**
 * A list kept as a JSON array under a key of a named SharedPreferences file.
 */
public class ListDataSave {
    private final SharedPreferences preferences;
    private final Gson gson = new Gson();

    public ListDataSave(Context context, String preferenceName) {
        preferences = context.getSharedPreferences(preferenceName, Context.MODE_PRIVATE);
    }

    /**
     * Stores the whole list, an empty one included, replacing what was saved under tag.
     */
    public <T> void setDataList(String tag, List<T> datalist) {
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so a read right after this sees the new list.
        preferences.edit().putString(tag, gson.toJson(datalist)).apply();
    }

    /**
     * The saved list with its items as plain JSON values; empty when nothing is saved.
     */
    public List<Object> getDataList(String tag) {
        String json = preferences.getString(tag, null);
        if (json == null) {
            return new ArrayList<>();
        }
        // With Object as the item type, Gson yields numbers as Double and JSON objects as maps,
        // not as the beans that were saved.
        return gson.fromJson(json, new TypeToken<ArrayList<Object>>() {}.getType());
    }

    /**
     * The saved list with each item read as cls; an empty ArrayList when nothing is saved.
     */
    public <T> List<T> getObjectList(String tag, Class<T> cls) {
        List<T> list = new ArrayList<>();
        String json = preferences.getString(tag, null);
        if (json == null) {
            return list;
        }
        // Each element is read on its own with cls; saved text that is not a JSON array makes
        // getAsJsonArray throw.
        JsonArray array = JsonParser.parseString(json).getAsJsonArray();
        for (JsonElement element : array) {
            list.add(gson.fromJson(element, cls));
        }
        return list;
    }

    /**
     * The JSON text saved under tag, or null.
     */
    public String getJson(String tag) {
        return preferences.getString(tag, null);
    }

    /**
     * True while nothing at all is saved in this preferences file.
     */
    public boolean isNull() {
        // Any key counts, not only list tags.
        return preferences.getAll().isEmpty();
    }
}
