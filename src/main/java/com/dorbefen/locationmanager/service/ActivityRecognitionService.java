package com.dorbefen.locationmanager.service;

/** Knows the device's most recent activity; nothing on this host reports one. */
public class ActivityRecognitionService {
    private static final String mostRecentActivity = "unknown";

    /**
     * Always answers "unknown", since the field is a constant.
     */
    public static String getMostRecentActivity() {
        return mostRecentActivity;
    }
}
