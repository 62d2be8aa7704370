/*
 * Maps datasource constants to their JSON keys, and toString returns the key. The three constants
 * ending in _DEPRECATED use the keys role, trusted and trustedHost. A static flag reports whether
 * those deprecated keys are allowed.
 */
package com.lanronia.client.core.json.field;

/**
 * Represents ALTIS JSON fields relating to datasources.
 */
public enum EnumDatasourceField {
    CATEGORY("category"),
    CHARACTERSET("characterset"),
    COLOR("color"),
    DATABASE("database"),
    DATABASETYPE("databaseType"),
    DATASOURCE("datasource"),
    DATASOURCES("datasources"),
    DESCRIPTION("description"),
    DIALECT("dialect"),
    ENCRYPTION("encryption"),
    HOSTNAME("hostname"),
    MAXCONNECTIONS("maxconnections"),
    PACKETSIZE("packetsize"),
    PATH("path"),
    PROPERTIES("properties"),
    PROTOCOL("protocol"),
    PORT("port"),
    /**
     * Constant names and keys differ here, so look keys up with getField and not name(); for
     * example, ROLE_DEPRECATED serialises as role.
     */
    ROLE_DEPRECATED("role"),
    SCHEMA("schema"),
    SERVICENAME("servicename"),
    TRUSTED_DEPRECATED("trusted"),
    TRUSTEDHOST_DEPRECATED("trustedHost"),
    USEINI("useini"),
    USERDATA("userData"),
    VALUE("value"),
    /**
     * The key is isCurrentUserFollowingDatasource, which is longer than the constant name
     * suggests.
     */
    ISFOLLOWING("isCurrentUserFollowingDatasource"),
    PRODUCTIONLEVEL("productionLevel"),
    DS_LOCATION("location"),
    APPAFFINITY("applicationAffinity"),
    DS_STATUS("status"),
    TYPE("type");

    private String field;

    /**
     * Nothing in this enum reassigns this private field after it is initialised to true, so
     * allowDeprecateds() always returns true.
     */
    private static Boolean allowDeprecateds = true;
    
    private EnumDatasourceField(String field) {
        this.field = field;
    }

    public String getField() {
        return field;
    }

    @Override
    public String toString() {
        return getField();
    }

    public static boolean allowDeprecateds() {
        return allowDeprecateds;
    }

}
