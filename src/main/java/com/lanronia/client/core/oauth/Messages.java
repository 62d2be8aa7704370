/*
 * Reads the OAuth message texts from this package's messages bundle once, when the class first
 * loads.
 */
package com.lanronia.client.core.oauth;

import java.util.ResourceBundle;

/**
 * Localised message texts from the messages bundle in this package.
 */
public final class Messages {
    private static final String BUNDLE_NAME = Messages.class.getPackage().getName() + ".messages"; //$NON-NLS-1$
    private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);

    /**
     * A missing key throws during class initialisation, so the class then can't load at all.
     */
    public static final String OAUTH_NO_SERVER_FOUND = RESOURCE_BUNDLE.getString("OAuthNoServerFound");
    public static final String OAUTH_FAILURE = RESOURCE_BUNDLE.getString("OAuthFailure");

    private Messages() {
    }
}
