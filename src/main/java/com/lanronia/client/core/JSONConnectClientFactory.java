package com.lanronia.client.core;

import com.lanronia.client.core.json.JSONConnectClient;
import com.lanronia.client.core.json.impl.JSONConnectClientImpl;

import java.util.HashMap;
import java.util.Map;

/**
 * <p>Basic factory for {@link JSONConnectClient}s, which keeps one instance
 * per connect URL in a collection and reuses it on later calls.</p>
 *
 */
public final class JSONConnectClientFactory {

    private static final Map<String, JSONConnectClient> INSTANCES;

    static {

        INSTANCES = new HashMap<String, JSONConnectClient>();
    }

    private JSONConnectClientFactory() {
        // Static factory class; don't instantiate.
    }

    public static JSONConnectClient getInstanceFor(final String connectURL) {

        // An instance is created on the first request for a URL and is never removed. HashMap
        // accepts the null key that ClientSingleton passes, so later calls for the same URL return
        // the same object.
        JSONConnectClient instance = INSTANCES.get(connectURL);

        if (instance == null) {

            instance = new JSONConnectClientImpl(connectURL);

            INSTANCES.put(connectURL, instance);
        }

        return instance;
    }
}
