/*
 * Stand-in for the Urban Airship SDK's LocationRequestOptions, which no registry serves: the
 * options of location updates, made with its Builder. The stand-in requests no locations, so
 * nothing reads them.
 */
package com.urbanairship.location;

import java.util.concurrent.TimeUnit;

public class LocationRequestOptions {

    public static class Builder {

        public Builder setPriority(int priority) {
            return this;
        }

        public Builder setMinDistance(float meters) {
            return this;
        }

        public Builder setMinTime(long time, TimeUnit unit) {
            return this;
        }

        public LocationRequestOptions create() {
            return new LocationRequestOptions();
        }
    }
}
