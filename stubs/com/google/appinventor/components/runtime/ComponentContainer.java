// Stands in for App Inventor's runtime: what holds components, and the screen it lies on.
package com.google.appinventor.components.runtime;

/**
 * Declares only $form. App Inventor's interface also has $context, $add and more.
 */
public interface ComponentContainer {
    Form $form();
}
