package com.dorbefen.locationmanager.event;

/** A settings check that failed, and what set it off. */
public class SettingsFailureEvent {
    private final String failure;
    private final String trigger;

    /**
     * Both strings are held as given and neither is checked.
     */
    public SettingsFailureEvent(String failure, String trigger) {
        this.failure = failure;
        this.trigger = trigger;
    }

    public String getFailure() {
        return failure;
    }

    public String getTrigger() {
        return trigger;
    }
}
