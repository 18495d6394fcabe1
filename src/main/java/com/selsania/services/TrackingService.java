/*
 * Listens for network-provider location fixes and forwards each one to the server as a heartbeat
 * tagged with the session and api_node given at construction. Tracking starts inside the
 * constructor, but only if the system lists at least one allowed location provider. Otherwise no
 * manager is obtained and stopTracking does nothing. Each fix is sent at once with no batching,
 * and upload failures are only logged.
 */
package com.selsania.services;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;

import com.selsania.Selsania;
import com.selsania.util.APIServices;

public class TrackingService implements LocationListener
{
    public static final String TAG = "com.selsania.locationrealservice";

    private String api_node;

    private static float UPDATE_RANGE_IN_M;
    private double lastReceivedLongitude, lastReceivedLatitude;
    /**
     * Minimum time between updates, passed to requestLocationUpdates together with the range in
     * metres.
     */
    private long UPDATE_TIME_IN_MS;
    private String session;
    private LocationManager locationManager;

    public TrackingService(long UPDATE_TIME_IN_MS, float UPDATE_RANGE_IN_M, String session,
                       String api_node)
    {
        this.UPDATE_TIME_IN_MS = UPDATE_TIME_IN_MS;
        this.UPDATE_RANGE_IN_M = UPDATE_RANGE_IN_M;
        this.session = session;
        this.api_node = api_node;
        startTracking();
    }


    private void startTracking()
    {
        // removing old updates (in case if updates were already running)
        if (isLocationEnabled())
        {
            if (locationManager == null)
            {
                // Taken from the application context, so the listener does not depend on any
                // activity's lifetime.
                locationManager = (LocationManager) Selsania.getAppContext().getSystemService(Context.LOCATION_SERVICE);
            } else
            {
                // Removing this listener first keeps a repeated start from registering it twice.
                locationManager.removeUpdates(this);
            }
            Log.d(TAG, "start tracking service");
            // get new updates with defined minimum range and time intervals
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,
                    UPDATE_TIME_IN_MS, UPDATE_RANGE_IN_M, this);


        }

    }

    /**
     * Stops receiving location updates
     */
    public void stopTracking()
    {
        // end location tracking if started before
        Log.d(TAG, "STOPPED");
        if (locationManager != null)
            locationManager.removeUpdates(this);

    }

    /**
     * Checks whether any location provider is allowed.
     *
     * @return true if location is enabled
     */
    private boolean isLocationEnabled()
    {
        // LOCATION_PROVIDERS_ALLOWED holds a comma-separated list of enabled providers, so
        // "gps,network" counts as enabled and an empty string means none are on.
        String allowedProviders = Settings.Secure.getString(Selsania.getAppContext().getContentResolver(),
                Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
        return allowedProviders.length() != 0;
    }


    @Override
    public void onLocationChanged(Location location)
    {
        Log.d(TAG, "locationChanged");
        // The last fix is kept in fields, but the upload uses the values passed on directly.
        lastReceivedLongitude = location.getLongitude();
        lastReceivedLatitude = location.getLatitude();
        sendLocationData(lastReceivedLongitude, lastReceivedLatitude);
    }

    private void sendLocationData(final double longitude, final double latitude)
    {
        try {
            // A failure thrown at once by sendHeartbeat, such as a missing session, lands in the
            // catch below. Failures reported later arrive in onError. Both are only logged.
            APIServices.getInstance().DataServices.sendHeartbeat(session, api_node, longitude, latitude, new APIServices.ResponseCallback()
            {
                @Override
                public void onSuccess(Object responseObject)
                {
                    Log.d(TAG, "Location tracked: longitude: " + longitude + " latitude" + latitude);
                }

                @Override
                public void onError(Throwable error, Object errorObj)
                {
                    Log.i(TAG, "Error while tracking location", error);
                }
            });
        }catch (Exception e){
            Log.i(TAG,"No valid session for upload",e);
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras)
    {
        // Status changes and provider on/off events are only logged; switching a provider off
        // neither stops nor restarts tracking.
        Log.d(TAG, "onStatusChanged: " + provider + " status: " + status + "extras: " + extras);
    }

    @Override
    public void onProviderEnabled(String provider)
    {
        Log.d(TAG, "onProviderEnabled: " + provider);
    }

    @Override
    public void onProviderDisabled(String provider)
    {
        Log.d(TAG, "onProviderDisabled: " + provider);
    }
}
