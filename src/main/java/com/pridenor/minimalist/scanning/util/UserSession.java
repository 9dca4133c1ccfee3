/*
 * Process-wide holder of the signed-in user. getInstance returns one shared object. saveUser
 * updates memory and writes the user as Gson JSON under cur_user in the "user" preferences, and
 * loadUser replaces memory from that JSON. A new process has no user until loadUser runs.
 */
package com.pridenor.minimalist.scanning.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.pridenor.minimalist.scanning.App;
import com.pridenor.minimalist.scanning.loginAndVip.model.User;

/**
 * The signed-in user, kept in SharedPreferences so it lasts across starts.
 */
public class UserSession {
    private static final String PREFS = "user";
    private static final String KEY_USER = "cur_user";
    private static UserSession instance;
    private User curUser;

    public static synchronized UserSession getInstance() {
        if (instance == null) {
            instance = new UserSession();
        }
        return instance;
    }

    private SharedPreferences prefs() {
        return App.getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Reads the user kept by an earlier start, if any.
     */
    public void loadUser() {
        String json = prefs().getString(KEY_USER, null);
        // If no JSON is stored, the user is null, and that replaces any user held in memory.
        curUser = json == null ? null : new Gson().fromJson(json, User.class);
    }

    public void saveUser(User user) {
        curUser = user;
        // Putting a null string removes the key. apply writes to disk in the background while
        // memory changes at once.
        prefs().edit().putString(KEY_USER, user == null ? null : new Gson().toJson(user)).apply();
    }

    public User getCurUser() {
        return curUser;
    }

    public boolean isLoggedIn() {
        return curUser != null;
    }

    public boolean isVip() {
        // Only a getIsVip of exactly 1 counts as VIP.
        return curUser != null && curUser.getIsVip() == 1;
    }
}
