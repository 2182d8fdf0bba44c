// Stands in for Capacitor's Android bridge, which can't be had here: see README.md.
package com.getcapacitor.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** Names the plugin that the web app calls. */
@Retention(RetentionPolicy.RUNTIME)
public @interface CapacitorPlugin {
    /**
     * name is required here, while Capacitor's annotation gives it a default.
     */
    String name();
}
