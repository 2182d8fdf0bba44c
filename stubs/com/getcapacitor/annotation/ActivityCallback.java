// Stands in for Capacitor's Android bridge, which can't be had here: see README.md.
package com.getcapacitor.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** Marks a method that receives an activity result by its name. */
@Retention(RetentionPolicy.RUNTIME)
public @interface ActivityCallback {
}
