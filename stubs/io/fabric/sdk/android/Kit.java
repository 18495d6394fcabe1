/*
 * Stand-in for the Fabric SDK's Kit, which no registry serves: the base type of what
 * Fabric.with(Context, Kit...) is given (here only com.crashlytics.android.Crashlytics).
 */
package io.fabric.sdk.android;

public abstract class Kit {
}
