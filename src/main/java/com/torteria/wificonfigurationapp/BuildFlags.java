/*
 * Holds one constant switch, DEBUG_MODE, which is fixed to false.
 */
package com.torteria.wificonfigurationapp;

@SuppressWarnings("unused")
public final class BuildFlags {
    public static final Boolean DEBUG_MODE = false;
}
