/*
 * Holds one process-wide instance that loads Auth state and owns the Database and a Volley
 * RequestQueue, all built from the application context. initialize must run before getInstance,
 * which otherwise returns null; later initialize calls return the existing instance and ignore
 * their context.
 */
package com.renneza.deepdetective;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.renneza.deepdetective.cloud.Auth;
import com.renneza.deepdetective.database.Database;

public class DeepDetective {

    private static DeepDetective INSTANCE;
    private Database database;
    private RequestQueue requestQueue;
    public boolean isProUser = false;

    private DeepDetective(final Context context) {
        Auth.load(context);
        database = new Database(context);
        requestQueue = Volley.newRequestQueue(context);
    }

    public static DeepDetective getInstance() {
        return INSTANCE;
    }

    public static DeepDetective initialize(Context context) {
        if (INSTANCE == null)
            INSTANCE = new DeepDetective(context.getApplicationContext());
        return INSTANCE;
    }

    public Database database() {
        return database;
    }

    public RequestQueue queue() {
        return requestQueue;
    }
}
