// Stands in for App Inventor's runtime: marks a method that the app's blocks call.
package com.google.appinventor.components.annotations;

public @interface SimpleFunction {
    String description() default "";
}
