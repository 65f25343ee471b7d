/*
 * Exposes the C2D_MESSAGE permission name as a constant under a nested permission class.
 */
package com.dradero.tbsgame;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.dradero.tbsgame.permission.C2D_MESSAGE";
    }
}
