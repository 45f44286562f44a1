package com.renneza.cglibrary;

import android.content.Context;

import com.renneza.guardproject.TinyDB;

import java.util.ArrayList;

/**
 * A second older name of the app's settings store; it hands on to TinyDB like PrefStore.
 * getList here is a list of strings.
 */
public class ObjectStore {
    private final TinyDB tinyDB;

    public ObjectStore(Context context) {
        tinyDB = new TinyDB(context);
    }

    public ArrayList<String> getList(String key) {
        return tinyDB.getListString(key);
    }

    public void putList(String key, ArrayList<String> list) {
        tinyDB.putListString(key, list);
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return tinyDB.getBoolean(key, defaultValue);
    }

    public void putInt(String key, int value) {
        tinyDB.putInt(key, value);
    }
}
