// Stand-in for the Fabric SDK's kit type: a reporting module that Fabric.with starts.
package io.fabric.sdk.android;

public abstract class Kit {
}
