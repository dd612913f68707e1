// Stands in for App Inventor's runtime: marks a method that raises an event for the app's event blocks.
package com.google.appinventor.components.annotations;

public @interface SimpleEvent {
    String description() default "";
}
