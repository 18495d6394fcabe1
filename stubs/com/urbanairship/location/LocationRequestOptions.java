/*
 * Stand-in for the Urban Airship SDK's LocationRequestOptions, which no registry serves: the
 * priority, minimum distance and minimum time of location updates, made with its Builder.
 */
package com.urbanairship.location;

import java.util.concurrent.TimeUnit;

public class LocationRequestOptions {

    private final int priority;
    private final float minDistance;
    private final long minTime;

    private LocationRequestOptions(Builder builder) {
        this.priority = builder.priority;
        this.minDistance = builder.minDistance;
        this.minTime = builder.minTime;
    }

    public int getPriority() {
        return priority;
    }

    public float getMinDistance() {
        return minDistance;
    }

    /** In milliseconds. */
    public long getMinTime() {
        return minTime;
    }

    public static class Builder {
        private int priority;
        private float minDistance;
        private long minTime;

        public Builder() {
        }

        public Builder setPriority(int priority) {
            this.priority = priority;
            return this;
        }

        public Builder setMinDistance(float meters) {
            this.minDistance = meters;
            return this;
        }

        public Builder setMinTime(long time, TimeUnit unit) {
            this.minTime = unit.toMillis(time);
            return this;
        }

        public LocationRequestOptions create() {
            return new LocationRequestOptions(this);
        }
    }
}
