/*
 * Declares this app's custom permission name as a constant.
 */
package com.lorredor.xiaoneitong;

public final class Manifest {
    public static final class permission {
        public static final String xiaoneitong="getui.permission.GetuiService.com.lorredor.xiaoneitong";
    }
}
