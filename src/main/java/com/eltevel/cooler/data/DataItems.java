/*
 * Holds one public string constant for use as a shared key.
 */
package com.eltevel.cooler.data;

public class DataItems {
    public static final String RATE_APP_KEY = "RATE_APP_KEY";
}
