// Stands in for App Inventor's runtime: hands a component's event on to its Form.
package com.google.appinventor.components.runtime;

public final class EventDispatcher {
    private EventDispatcher() {
    }

    /**
     * Returns nothing and hands every event straight to the component's form, unlike App Inventor,
     * where it returns a boolean.
     */
    public static void dispatchEvent(AndroidNonvisibleComponent component, String eventName, Object... args) {
        component.form.dispatchEvent(component, eventName, args);
    }
}
