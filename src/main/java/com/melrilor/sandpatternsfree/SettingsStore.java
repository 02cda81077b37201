/*
 * Lazy singleton over the private sand_patterns preferences file. The first getInstance call
 * builds the instance, the preferences and one shared editor, so App.getInstance must already be
 * set up by then. getBool reads with the given default; setBool writes through that editor and
 * commits synchronously, returning whether the commit succeeded.
 */
package com.melrilor.sandpatternsfree;

import android.content.Context;
import android.content.SharedPreferences;

public class SettingsStore
{
    private static SettingsStore instance;
    private static SharedPreferences prefs;
    private static SharedPreferences.Editor editor;

    private SettingsStore()
    {
    }

    public static SettingsStore getInstance()
    {
        if (instance == null)
        {
            init();
        }

        return instance;
    }

    private static void init()
    {
        instance = new SettingsStore();
        App app = App.getInstance();
        prefs = app.getSharedPreferences("sand_patterns", Context.MODE_PRIVATE);
        editor = prefs.edit();
    }

    public boolean getBool(String name, boolean defaultValue)
    {
        return prefs.getBoolean(name, defaultValue);
    }

    public boolean setBool(String name, boolean value)
    {
        editor.putBoolean(name, value);
        return editor.commit();
    }
}
