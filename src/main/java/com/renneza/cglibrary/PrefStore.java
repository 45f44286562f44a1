package com.renneza.cglibrary;

import android.content.Context;

import com.renneza.guardproject.TinyDB;

import java.util.ArrayList;

/**
 * The older name of the app's settings store. It hands on to TinyDB, so both read the same
 * file with the same encoding.
 */
public class PrefStore {
    private final TinyDB tinyDB;

    public PrefStore(Context context) {
        tinyDB = new TinyDB(context);
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return tinyDB.getBoolean(key, defaultValue);
    }

    public void putBoolean(String key, boolean value) {
        tinyDB.putBoolean(key, value);
    }

    public String getString(String key, String defaultValue) {
        return tinyDB.getString(key, defaultValue);
    }

    public void putString(String key, String value) {
        tinyDB.putString(key, value);
    }

    public int getInt(String key, int defaultValue) {
        return tinyDB.getInt(key, defaultValue);
    }

    public void putInt(String key, int value) {
        tinyDB.putInt(key, value);
    }

    /**
     * A list of objects, each read back as an instance of the given class.
     */
    public ArrayList<Object> getList(String key, Class<?> classOfElement) {
        return tinyDB.getListObject(key, classOfElement);
    }

    public void putList(String key, ArrayList<Object> list) {
        tinyDB.putListObject(key, list);
    }

    public ArrayList<String> getStringList(String key) {
        return tinyDB.getListString(key);
    }

    public ArrayList<Integer> getIntegerList(String key) {
        return tinyDB.getListInt(key);
    }
}
