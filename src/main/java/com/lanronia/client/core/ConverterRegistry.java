/*
 * Holds one process-wide JSON converter registry behind static methods, so any code can register a
 * converter for a class and later look it up by that class. registerDefaultConverters installs the
 * converters for ConnectException, OAuthClient and ConnectMetadata, and a lookup made before that
 * runs may throw MissingConverterException.
 */
package com.lanronia.client.core;

import com.lanronia.client.core.impl.ConnectMetadataImpl;
import com.lanronia.client.core.json.CompoundJSONConverter;
import com.lanronia.client.core.json.ConnectExceptionJSONConverter;
import com.lanronia.client.core.json.JSONConverter;
import com.lanronia.client.core.json.JSONConverterRegistry;
import com.lanronia.client.core.json.MissingConverterException;
import com.lanronia.client.core.json.impl.JSONConverterRegistryImpl;
import com.lanronia.client.core.oauth.OAuthClient;
import com.lanronia.client.core.oauth.OAuthClientJSONConverter;

/**
 * <p>Static implementation of a {@link JSONConverterRegistry}. This class
 * delegates the actual registry tracking to a {@link JSONConverterRegistryImpl}
 * so it's can be used in a similar fashion.</p>
 *
 */
public final class ConverterRegistry {

    /**
     * Created once in the static initializer and shared by every caller; each static method
     * delegates to it.
     */
    private static final JSONConverterRegistry JSON_REGISTRY;

    static {

        JSON_REGISTRY = new JSONConverterRegistryImpl();

    }

    private ConverterRegistry() {
        // Static factory class; defeat instantiation
    }

    public static <T> void registerConverter(
            Class<T> clazz, JSONConverter<T> converter) {

        JSON_REGISTRY.registerConverter(clazz, converter);
    }

    public static <T> JSONConverter<T> getConverter(Class<T> clazz)
            throws MissingConverterException {

        return JSON_REGISTRY.getConverter(clazz);
    }

    public static void registerDefaultConverters() {

        ConverterRegistry.registerConverter(ConnectException.class,
                new ConnectExceptionJSONConverter());

        ConverterRegistry.registerConverter(
                OAuthClient.class, new OAuthClientJSONConverter());

        // ConnectMetadata is an interface, so its converter is constructed with the
        // ConnectMetadataImpl class.
        ConverterRegistry.registerConverter(ConnectMetadata.class,
                new CompoundJSONConverter<ConnectMetadata>(
                        ConnectMetadataImpl.class));
    }
}
