/*
 * Obtains the device location through the Google Play services fused location provider. Running
 * the task first checks Play services in the background. If they are available, it builds a
 * GoogleApiClient that uses this object for its connection, failure and location callbacks.
 * onPostExecute then connects the client on the UI thread, so the client exists before connect is
 * called. Once connected, onConnected stores the last known fix and requests balanced-power
 * updates, which onLocationChanged keeps writing into lastLocation, latitude and longitude.
 * getLocation returns whatever was stored last, and stopLocationUpdates ends the updates and
 * disconnects.
 */
package com.torteria.wificonfigurationapp;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

class LocationFetcher extends AsyncTask<Context, Void, String> implements
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        LocationListener {
    private Context context;
    private Activity activity;
    private Location lastLocation;
    private GoogleApiClient apiClient;
    /**
     * latitude and longitude copy the current fix and stay null until one arrives.
     */
    private Double latitude;
    private Double longitude;

    LocationFetcher(Context context, Activity activity) {
        this.context = context;
        this.activity = activity;
    }

    /**
     * This runs from doInBackground, so the error dialog is posted to the activity's UI thread
     * rather than shown here. 200 is the request code given to the dialog.
     */
    private boolean checkPlayServices() {
        final int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
        if (resultCode != ConnectionResult.SUCCESS) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    GooglePlayServicesUtil.getErrorDialog(resultCode, activity, 200).show();
                }
            });
            return false;
        }
        return true;
    }

    private synchronized void buildApiClient() {
        apiClient = new GoogleApiClient.Builder(context)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
    }

    /**
     * connect returns at once; the result arrives later in onConnected or onConnectionFailed.
     */
    private void connectApiClient() {
        this.apiClient.connect();
        Log.d("connected to ", "connectToGoogleApiClient");
    }

    /**
     * The intervals are in milliseconds: 5 * 1000 = 5000 ms is the fastest rate and 20 * 1000 =
     * 20000 ms is the normal rate. A missing location permission raises a SecurityException that
     * is only logged, and no updates are then delivered.
     */
    private void startLocationUpdates() {
        try {
            LocationRequest locationRequest = LocationRequest.create()
                    .setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY)
                    .setFastestInterval(5 * 1000)
                    .setInterval(20 * 1000);
            LocationServices.FusedLocationApi.requestLocationUpdates(
                    this.apiClient, locationRequest, this);
        } catch (SecurityException e) {
            Log.d("SecurityException ", e.toString());
        } catch (Exception e) {
            Log.d("Exception ", e.toString());
        }
    }

    /**
     * Returns null until onConnected finds a cached fix or the first update arrives.
     */
    Location getLocation(){
        return this.lastLocation;
    }

    /**
     * The return value is always null and carries no information. apiClient stays null when Play
     * services are unavailable.
     */
    protected String prepareClient(Context... params) {
        if (this.checkPlayServices()) {
            this.buildApiClient();
        }
        return null;
    }

    /**
     * Skips connecting when prepareClient left apiClient null, for example after the Play services
     * error dialog.
     */
    protected void startConnecting(String result) {
        if (this.apiClient != null) {
            this.connectApiClient();
        }
    }

    /**
     * Updates are removed before disconnect, while the client can still serve the request.
     */
    void stopLocationUpdates() {
        if (this.apiClient != null) {
            LocationServices.FusedLocationApi.removeLocationUpdates(this.apiClient, this);
            this.apiClient.disconnect();
            Log.d("GoogleApiClient", "--- disconnected");
        }
    }

    @Override
    protected String doInBackground(Context... params) {
        return this.prepareClient(params);
    }

    /**
     * getLastLocation may return null when no fix is cached. Updates are requested either way, so
     * a later fix still arrives through onLocationChanged.
     */
    @SuppressLint("MissingPermission")
    @Override
    public void onConnected(Bundle bundle) {
        try {
            this.lastLocation = LocationServices.FusedLocationApi.getLastLocation(this.apiClient);
            if (this.lastLocation != null) {
                this.latitude = this.lastLocation.getLatitude();
                this.longitude = this.lastLocation.getLongitude();
                Log.d("onConnectedStart", "---------------------------------");
                Log.d(" ---- ", "Latitude:" + this.lastLocation.getLatitude() +
                        ", Longitude:" + this.lastLocation.getLongitude());
                Log.d("onConnectedEnd", "---------------------------------");
            }
            this.startLocationUpdates();
        } catch (SecurityException ignore) {
        }
    }

    /**
     * A failed connection is ignored here, so lastLocation keeps whatever value it had.
     */
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
    }

    /**
     * Only the two listed causes show a toast, and other codes pass silently. Nothing reconnects
     * here.
     */
    @Override
    public void onConnectionSuspended(int i) {
        if (i == GoogleApiClient.ConnectionCallbacks.CAUSE_SERVICE_DISCONNECTED) {
            Toast.makeText(this.context, "Disconnected. Please re-connect.", Toast.LENGTH_SHORT).show();
        } else if (i == GoogleApiClient.ConnectionCallbacks.CAUSE_NETWORK_LOST) {
            Toast.makeText(this.context, "Network lost. Please re-connect.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Each update overwrites the stored fix, and latitude and longitude are copied from it.
     */
    @Override
    public void onLocationChanged(Location location) {
        this.lastLocation = location;
        this.latitude = this.lastLocation.getLatitude();
        this.longitude = this.lastLocation.getLongitude();
        Log.d("onLocationChangedStart", "---------------------------------");
        Log.d(" ---- ", "Latitude:" + this.lastLocation.getLatitude() +
                ", Longitude:" + this.lastLocation.getLongitude());
        Log.d("onLocationChangedEnd", "---------------------------------");
    }

    @Override
    protected void onPostExecute(String result) {
        this.startConnecting(result);
    }
}
