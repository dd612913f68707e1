// Stands in for App Inventor's runtime: a component with no view, kept by the Form that it lies on.
package com.google.appinventor.components.runtime;

/**
 * Implements no Component interface, unlike App Inventor's class.
 */
public abstract class AndroidNonvisibleComponent {
    protected final Form form;

    protected AndroidNonvisibleComponent(Form form) {
        this.form = form;
    }
}
