/*
 * Exposes one permission name as a string constant in a nested class.
 */
package com.samsung.android.sdk.iap.lib;

public final class Manifest {

    public static final class permission {
        /**
         * Compile-time constant, so referencing code inlines this literal at build time.
         */
        public static final String C2D_MESSAGE = "com.example.game.permission.C2D_MESSAGE";
    }
}
