/*
 * Stand-in for the Crashlytics native-crash kit. Nothing native runs here.
 */
package com.crashlytics.android.ndk;

import io.fabric.sdk.android.Kit;

public class CrashlyticsNdk extends Kit {
}
