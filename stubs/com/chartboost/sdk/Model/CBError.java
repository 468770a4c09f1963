/*
 * Stand-in for the Chartboost ads SDK's error type: why an ad could not be loaded.
 */
package com.chartboost.sdk.Model;

public class CBError {

    public enum CBImpressionError {
        INTERNET_UNAVAILABLE
    }
}
