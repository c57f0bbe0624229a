// Stand-in for Crashlytics' kit (com.crashlytics.android.Crashlytics), which no registry serves here:
// a plain kit object handed to the Fabric stand-in.
package com.crashlytics.android;

public class Crashlytics {
}
