package com.lanronia.client.core;

import com.lanronia.client.core.json.JSONConnectClient;

/**
 * <p>Singleton class which wraps access to the JSONClient services.</p>
 * 
 * <p>Delegates to {@link JSONConnectClientFactory} for the default instance.</p>
 *
 */
public final class ClientSingleton {

    private ClientSingleton() {

    }

    /**
     * Returns the factory's instance for a null connect URL, so every call gets the same shared
     * client.
     */
    public static JSONConnectClient getInstance() {

        return JSONConnectClientFactory.getInstanceFor(null);
    }
}
