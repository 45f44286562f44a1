package com.renneza.guardproject;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

/**
 * The app's one settings store: the default SharedPreferences file of the package. Objects and
 * lists are kept as JSON (Gson), so cglibrary's PrefStore and ObjectStore, which hand on to this
 * class, read every key written here and the other way round.
 */
public class TinyDB {
    private static final Gson GSON = new Gson();
    private final SharedPreferences preferences;

    public TinyDB(Context context) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext() != null ? context.getApplicationContext() : context);
    }

    /**
     * Throws a NullPointerException when nothing is stored under the key, as the callers expect.
     */
    public <T> T getObject(String key, Class<T> classOfT) {
        String json = preferences.getString(key, null);
        if (json == null)
            throw new NullPointerException("no object stored under " + key);
        T value = GSON.fromJson(json, classOfT);
        if (value == null)
            throw new NullPointerException("no object stored under " + key);
        return value;
    }

    public void putObject(String key, Object object) {
        preferences.edit().putString(key, GSON.toJson(object)).apply();
    }

    public String getString(String key, String defaultValue) {
        return preferences.getString(key, defaultValue);
    }

    public void putString(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return preferences.getBoolean(key, defaultValue);
    }

    public void putBoolean(String key, boolean value) {
        preferences.edit().putBoolean(key, value).apply();
    }

    public int getInt(String key, int defaultValue) {
        return preferences.getInt(key, defaultValue);
    }

    public void putInt(String key, int value) {
        preferences.edit().putInt(key, value).apply();
    }

    public long getLong(String key, long defaultValue) {
        return preferences.getLong(key, defaultValue);
    }

    public void putLong(String key, long value) {
        preferences.edit().putLong(key, value).apply();
    }

    /**
     * A list is one JSON array under its key; an absent key gives an empty list.
     */
    public ArrayList<String> getListString(String key) {
        return getList(key, new TypeToken<ArrayList<String>>() {
        });
    }

    public void putListString(String key, ArrayList<String> list) {
        putObject(key, list);
    }

    public ArrayList<Integer> getListInt(String key) {
        return getList(key, new TypeToken<ArrayList<Integer>>() {
        });
    }

    public void putListInt(String key, ArrayList<Integer> list) {
        putObject(key, list);
    }

    private <E> ArrayList<E> getList(String key, TypeToken<ArrayList<E>> type) {
        ArrayList<E> list = GSON.fromJson(preferences.getString(key, "[]"), type.getType());
        return list != null ? list : new ArrayList<E>();
    }

    /**
     * Each element of the stored array is read back as an instance of the given class.
     */
    public ArrayList<Object> getListObject(String key, Class<?> classOfElement) {
        ArrayList<Object> list = new ArrayList<>();
        JsonElement stored = JsonParser.parseString(preferences.getString(key, "[]"));
        if (stored != null && stored.isJsonArray()) {
            JsonArray array = stored.getAsJsonArray();
            for (JsonElement element : array)
                list.add(GSON.fromJson(element, classOfElement));
        }
        return list;
    }

    public void putListObject(String key, ArrayList<Object> list) {
        JsonArray array = new JsonArray();
        for (Object object : list)
            array.add(GSON.toJsonTree(object));
        preferences.edit().putString(key, GSON.toJson(array)).apply();
    }

    public void removeKey(String key) {
        preferences.edit().remove(key).apply();
    }
}
