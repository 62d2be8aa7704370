/*
 * Loads the messages resource bundle from this class's own package once, when the class is
 * initialised, and exposes its strings as constants.
 */
package com.lanronia.client.core.json.impl;

import java.util.ResourceBundle;

public final class Messages {
    /**
     * Resolves to com.lanronia.client.core.json.impl.messages.
     */
    private static final String BUNDLE_NAME = Messages.class.getPackage().getName() + ".messages"; //$NON-NLS-1$
    /**
     * getBundle uses the default locale. If the bundle or any key read below is missing, class
     * initialisation fails, so every named key must exist.
     */
    private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);
    
    public static final String ERROR_AUTHENTICATING_USER = RESOURCE_BUNDLE.getString("ErrorAuthenticatingUser");
    public static final String GENERIC = RESOURCE_BUNDLE.getString("Generic");
    public static final String JSON_PARSE_ERROR = RESOURCE_BUNDLE.getString("JsonParseError");
    public static final String NOT_LOGGED_IN = RESOURCE_BUNDLE.getString("NotLoggedIn");
    public static final String SERVER_NOT_RESPONDING = RESOURCE_BUNDLE.getString("ServerNotResponding");
    public static final String UNKNOWN_HOST = RESOURCE_BUNDLE.getString("UnknownHost");
    
    private Messages() {
    }
}
