/*
 * Stand-in for the Fabric SDK's kit type: one service that Fabric.with starts.
 */
package io.fabric.sdk.android;

public abstract class Kit {
}
