package com.dorbefen.tslocationmanager;

/**
 * Holds the calls behind which the library keeps its own strings. They decode nothing:
 * each hands its argument back unchanged.
 */
public class Application {

    /**
     * All three hand back exactly what they get, null included.
     */
    public static String D(String value) {
        return value;
    }

    public static String decrypt(String value) {
        return value;
    }

    public static String decode(String value) {
        return value;
    }
}
