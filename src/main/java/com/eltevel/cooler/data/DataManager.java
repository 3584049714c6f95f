package com.eltevel.cooler.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Thin wrapper over the app's default SharedPreferences, so every instance reads and writes the
 * same store.
 */
public class DataManager
{

    public Context context;    private SharedPreferences prefs;
    private SharedPreferences.Editor prefsEditor;


    /**
     * Create a DataManger instance
     * @param context the context for which you are creating the instance
     */
    public DataManager(Context context)
    {
        this.context = context;
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // One editor is reused by every setter; each apply() commits whatever edits this editor
        // holds.
        prefsEditor= prefs.edit();
    }


    /**
     * Sets a boolean
     * @param Key key to save
     * @param value the value which you want to save
     */
    public void setBoolean(String Key, boolean value)
    {
        prefsEditor.putBoolean(Key, value);
        // apply() updates memory at once and writes to disk later, so an immediate getBoolean
        // already sees the new value.
        prefsEditor.apply();
    }

    /** Gets  boolean value from the storage
     * @param Key The key of value you want to retrive
     * @param defaultValue The default value that should be returned if there is no value with the provided key present
     */
    public boolean getBoolean(String Key, boolean defaultValue)
    {
        // Throws ClassCastException if the key was stored with a non-boolean type.
        return prefs.getBoolean(Key, defaultValue);
    }

    /**
     * Sets a Integer
     * @param Key key to save
     * @param value the value which you want to save
     */
    public void setInteger(String Key, int value)
    {
        prefsEditor.putInt(Key, value);
        prefsEditor.apply();
    }

    /** Gets  integer value from the storage
     * @param Key The key of value you want to retrive
     * @param defaultValue The default value that should be returned if there is no value with the provided key present
     */
    public int getInteger( String Key,int defaultValue)
    {
        return prefs.getInt(Key, defaultValue);
    }


    /**
     * Sets a Long
     * @param Key key to save
     * @param value the value which you want to save
     */
    public void setLong(String Key,long value)
    {
        prefsEditor.putLong(Key, value);
        prefsEditor.apply();
    }

    /** Gets  long value from the storage
     * @param Key The key of value you want to retrive
     * @param defaultValue The default value that should be returned if there is no value with the provided key present
     */
    public long getLong(String Key,long defaultValue)
    {
        return prefs.getLong(Key, defaultValue);
    }


    /**
     * Sets a String
     * @param Key key to save
     * @param value the value which you want to save
     */
    public void setString(String Key,String value)
    {
        prefsEditor.putString(Key, value);
        prefsEditor.apply();
    }

    /** Gets  string value from the storage
     * @param Key The key of value you want to retrive
     * @param defaultValue The default value that should be returned if there is no value with the provided key present
     */
    public String getString(String Key,String defaultValue)
    {
        // A null saved through setString reads back as defaultValue, since putString with null
        // removes the key.
        return prefs.getString(Key, defaultValue);
    }




}
