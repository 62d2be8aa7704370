/*
 * Stand-in for the outside licence library, which cannot be had here. It has only the members
 * that this library calls and, standing in for a licence system, always refuses: it makes no
 * licence, finds no slips, gives no registration key and decodes no slip.
 */
package com.tormevo.sanctuary.c8;

import java.io.File;

/** A licence manager that holds no slips and refuses every key and slip. */
public class SanctLicenseManager {
    private static final String NO_LICENCE = "No licence: this is the refusing stand-in of the licence library";

    public void useStrongFileLocking(boolean strong) {
    }

    public void init(File infoDir, File rootDir, File licenseDir, File slipDir, int retries) {
    }

    public void load() {
    }

    public LicensePackage[] getSlipSet() {
        return new LicensePackage[0];
    }

    public Integer getRegistrationKey() throws SanctException {
        throw new SanctException(NO_LICENCE);
    }

    public LicensePackage fromString(String slip) throws SanctException {
        throw new SanctException(NO_LICENCE);
    }
}
