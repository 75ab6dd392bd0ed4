/*
 * Integer codes for whether the service is active (1) or paused (0), plus a marker annotation kept
 * only in source.
 */
package com.welnebex.readingmode2.utils;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class CustomTypes {
    public static final int SERVICE_STATUS_ACTIVE = 1;
    public static final int SERVICE_STATUS_PAUSED = 0;

    @Retention(RetentionPolicy.SOURCE)
    public @interface ServiceStatus {}
}
