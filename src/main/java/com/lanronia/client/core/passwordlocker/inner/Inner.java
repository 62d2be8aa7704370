/*
 * Looks up strings in a resource bundle loaded once at class initialization. A missing key returns
 * the key wrapped in exclamation marks instead of throwing, so "Inner.9" gives "!Inner.9!".
 */
package com.lanronia.client.core.passwordlocker.inner;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

public final class Inner {
    private static final String BUNDLE_NAME = "com.lanronia.client.core.passwordlocker.inner.inner"; //$NON-NLS-1$

    private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);

    private Inner() {
    }

    public static String getString(String key) {
        try {
            return RESOURCE_BUNDLE.getString(key);
        } catch (MissingResourceException e) {
            return '!' + key + '!';
        }
    }
}
