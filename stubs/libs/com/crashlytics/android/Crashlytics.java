package com.crashlytics.android;

/**
 * Stand-in for Crashlytics, the crash-report kit handed to Fabric.with, which no registry here
 * serves. A plain stand-in that does nothing.
 */
public class Crashlytics {
}
