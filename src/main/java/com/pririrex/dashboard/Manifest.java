/*
 * Holds a permission name as a string constant, nested in a permission class so callers can
 * reference it by name.
 */
package com.pririrex.dashboard;

/** Automatically generated file. DO NOT MODIFY */
public final class Manifest {
    public static final class permission {
        /**
         * The value is the field name preceded by a package prefix different from this class's
         * package.
         */
        public static final String GI3_E97F0800__FE8AC018_D1FA_4683_98C9_02D777CD118B__INTERNAL_BROADCAST="com.sampledev.thegrid.GI3_E97F0800__FE8AC018_D1FA_4683_98C9_02D777CD118B__INTERNAL_BROADCAST";
    }
}
