// Part of the stand-in for Fabric (see Fabric): the type of the kits it is started with.
package io.fabric.sdk.android;

public abstract class Kit {
}
