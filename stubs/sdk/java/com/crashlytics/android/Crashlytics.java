/*
 * Stand-in for the Crashlytics kit: crash reports go to an outside service, so it does nothing.
 */
package com.crashlytics.android;

public class Crashlytics {
}
