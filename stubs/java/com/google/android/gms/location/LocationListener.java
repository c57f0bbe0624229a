// Stand-in for Google Play services' LocationListener; it is an Android LocationListener too,
// so the stand-in FusedLocationApi hands it on to LocationManager.
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener extends android.location.LocationListener {
    void onLocationChanged(Location location);
}
