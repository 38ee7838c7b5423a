package com.qh.zhaiguanjia;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class Manifest {
    /**
     * Permission name the Getui push service checks; must match the manifest declaration.
     */
    public static final class permission {
        public static final String GetuiService="getui.permission.GetuiService";
    }
}
