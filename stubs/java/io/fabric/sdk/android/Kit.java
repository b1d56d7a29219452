package io.fabric.sdk.android;

/**
 * Stand-in for Fabric's Kit (the crash-reporting SDK is not served by any registry reachable
 * here): a component that Fabric.with starts.
 */
public abstract class Kit {
}
