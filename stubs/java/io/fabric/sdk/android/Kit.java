// Stand-in for Fabric's io.fabric.sdk.android.Kit: a component Fabric.with() starts.
package io.fabric.sdk.android;

import android.content.Context;

/** A Fabric kit. */
public abstract class Kit {

    /** Called by Fabric.with(). */
    protected abstract void onStart(Context context);
}
