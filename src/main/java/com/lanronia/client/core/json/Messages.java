/*
 * Loads this package's messages bundle once, at class initialization, and exposes its
 * ConverterMissing text; a missing bundle or key makes initialization fail.
 */
package com.lanronia.client.core.json;

import java.util.ResourceBundle;

public final class Messages {
    private static final String BUNDLE_NAME = Messages.class.getPackage().getName() + ".messages"; //$NON-NLS-1$
    private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);

    public static final String CONVERTER_MISSING = RESOURCE_BUNDLE.getString("ConverterMissing");

    private Messages() {
    }
}
