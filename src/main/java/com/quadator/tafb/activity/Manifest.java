/*
 * Holds a custom permission name string as a constant.
 */
package com.quadator.tafb.activity;

public final class Manifest {

    public static final class permission {
        public static final String JPUSH_MESSAGE = "com.quadator.taishan.activity.permission.JPUSH_MESSAGE";
    }
}
