// Stands in for App Inventor's runtime: the screen that holds the components and receives their events.
package com.google.appinventor.components.runtime;

/**
 * Unlike App Inventor's Form, which is an Android Activity, this stub is a plain class that tests
 * create with new.
 */
public class Form implements ComponentContainer {

    @Override
    public Form $form() {
        return this;
    }

    // An app's screen overrides this; it is where App Inventor's event blocks run.
    public void dispatchEvent(AndroidNonvisibleComponent component, String eventName, Object... args) {
    }
}
