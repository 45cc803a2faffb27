/*
 * Holds the app's custom message permission name as a constant.
 */
package com.galnotec.lenovolbg;

public final class Manifest {
    public static final class permission {
        public static final String JPUSH_MESSAGE="com.galnotec.lenovolbg.permission.JPUSH_MESSAGE";
    }
}
