/*
 * Stand-in for the outside licence library, which cannot be had here. It has only the members
 * that this library calls and, standing in for a licence system, always refuses: it makes no
 * licence, finds no slips, gives no registration key and decodes no slip.
 */
package com.tormevo.sanctuary.c8;

/** A slip: a package of product licences locked to a node. */
public interface LicensePackage {
    Product[] getProductLicenses();

    String getEnvelopeValue(String key);

    long getNodeLock();
}
