/*
 * Stand-in for the Urban Airship SDK's UALocationManager, which no registry serves: keeps the
 * location settings it is given; it requests no locations and sends none.
 */
package com.urbanairship.location;

public class UALocationManager {

    private boolean locationUpdatesEnabled = false;
    private boolean backgroundLocationAllowed = false;

    public UALocationManager() {
    }

    public synchronized void setLocationUpdatesEnabled(boolean enabled) {
        this.locationUpdatesEnabled = enabled;
    }

    public synchronized boolean isLocationUpdatesEnabled() {
        return locationUpdatesEnabled;
    }

    public synchronized void setBackgroundLocationAllowed(boolean allowed) {
        this.backgroundLocationAllowed = allowed;
    }

    public synchronized boolean isBackgroundLocationAllowed() {
        return backgroundLocationAllowed;
    }

    /** No locations are requested here, so the options are not kept. */
    public void setLocationRequestOptions(LocationRequestOptions options) {
    }
}
