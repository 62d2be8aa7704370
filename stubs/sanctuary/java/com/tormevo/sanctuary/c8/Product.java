/*
 * Stand-in for the outside licence library, which cannot be had here. It has only the members
 * that this library calls and, standing in for a licence system, always refuses: it makes no
 * licence, finds no slips, gives no registration key and decodes no slip.
 */
package com.tormevo.sanctuary.c8;

/** One product licence of a slip, with its standard and custom attributes. */
public interface Product {
    int getProductId();

    int getSkuId();

    String[] getStandardKeys();

    String[] getCustomKeys();

    String getStandardAttributeValue(String key);

    String getCustomAttributeValue(String key);
}
