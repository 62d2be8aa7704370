/*
 * Stand-in for the outside licence library, which cannot be had here. It has only the members
 * that this library calls and, standing in for a licence system, always refuses: it makes no
 * licence, finds no slips, gives no registration key and decodes no slip.
 */
package com.tormevo.sanctuary.c8;

import java.net.URL;

/** Makes licence managers; the URLs name where the licence library's own files would be. */
public class SanctFactory {
    public SanctFactory(URL[] urls, ClassLoader parent) {
    }

    public SanctLicenseManager newLicenseManagerInstance() {
        return new SanctLicenseManager();
    }
}
