// Stands in for Capacitor's Android bridge, which can't be had here: see README.md.
package com.getcapacitor;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** Marks a method that the web app may call. */
@Retention(RetentionPolicy.RUNTIME)
public @interface PluginMethod {
}
