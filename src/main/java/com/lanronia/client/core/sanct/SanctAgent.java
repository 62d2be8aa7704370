/*
 * Single shared access point to the license manager. The constructor builds the manager once from
 * a factory loaded over the library directory. getWholeSlipSet lazily initializes and loads that
 * manager, then caches its slip set. Failures in building, initializing, loading or reading slips
 * are logged and turned into null results or an empty slip set. getRegistrationKey loads the slips
 * before asking the same manager for the key.
 */
package com.lanronia.client.core.sanct;

import com.tormevo.sanctuary.c8.LicensePackage;
import com.tormevo.sanctuary.c8.SanctException;
import com.tormevo.sanctuary.c8.SanctFactory;
import com.tormevo.sanctuary.c8.SanctLicenseManager;
import com.lanronia.client.core.env.LicenseProperties;
import com.lanronia.client.core.env.impl.LicensePropertiesImpl;
import com.lanronia.client.core.types.JitFile;
import com.sun.jna.Platform;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SanctAgent {
    private final static Log LOGGER = LogFactory.getLog(SanctAgent.class);
    
    protected final static boolean IS_LM_SLIPSET_SUPPORTED = Platform.isWindows();
    
    /**
     * Static but assigned by the constructor. It is declared before INSTANCE and has no
     * initializer, so the value set while INSTANCE is created is not overwritten later in static
     * initialization.
     */
    private static SanctLicenseManager licenseManager;

    /**
     * Created after LOGGER is initialized, so logging calls made while the constructor builds the
     * manager see a non-null logger.
     */
    public final static SanctAgent INSTANCE = new SanctAgent();

    // Contains the whole set of slip as found in the local license folder
    private LicensePackage[] wholeSlipSet;

    protected SanctAgent() {
        licenseManager = buildLicenseManager();
    }

    /**
     * When the manager is null, each call prints and logs a warning and returns null.
     */
    protected SanctLicenseManager getLicenseManager() {
        if (null == licenseManager) {
            String s;
            if (false && null == licenseManager) {
                licenseManager = buildLicenseManager();
            }

            s = "! Warning: There is NO valid LicenseManager"; //$NON-NLS-1$
            System.out.println(s);
            LOGGER.warn(s);
        }

        return licenseManager;
    }

    /**
     * Loads the slips and reads the set under the class lock. The second null check inside the
     * lock keeps a thread that waited from loading again. If the manager is missing or getSlipSet
     * throws, the field stays null and an empty array is cached below, so later calls do not
     * retry.
     */
    public LicensePackage[] getWholeSlipSet() {
        if (null == wholeSlipSet) {
            synchronized (SanctAgent.class) {
                if (null == wholeSlipSet) {
                    // Initializes and loads the manager before its slip set is read. Failures here
                    // are only logged, so getSlipSet is still attempted.
                    loadSlips();

                    SanctLicenseManager slm = getLicenseManager();

                    if (null != slm) {
                        try {
                            wholeSlipSet = slm.getSlipSet();
                        } catch (Throwable t) {
                            LOGGER.warn("! Exception / Error while getting slip sets from License Manager", t); //$NON-NLS-1$
                        }
                    }
                }
            }
        }

        if (null == wholeSlipSet) {
            // fall back to an empty set when the slips could not be obtained
            wholeSlipSet = new LicensePackage[0];
        }

        return wholeSlipSet;
    }

    protected void loadSlips() {
        loadSlips(LicensePropertiesImpl.INSTANCE);
    }

    /**
     * A null properties object skips loading entirely.
     */
    protected void loadSlips(LicenseProperties licenseProperties) {
        if (null != licenseProperties) {
            loadSlips(licenseProperties.getInfoDir(), licenseProperties.getRootDir(), licenseProperties.getLicenseDir(), licenseProperties.getSlipDir());
        }
    }

    /**
     * Because action holds the last stage reached, the warning names where the failure happened:
     * an init error logs "while initializing license Manager". On platforms other than Windows,
     * init is skipped with a warning, but load still runs.
     */
    protected void loadSlips(File infoDir, File rootDir, File defaultLicenseDir, File slipDir) {
        String action = null; // current stage: "getting", "initializing" or "loading"
        try {

            action = "getting"; //$NON-NLS-1$
            SanctLicenseManager slm = getLicenseManager();

            if (null != slm) {
                if (IS_LM_SLIPSET_SUPPORTED) {
                    action = "initializing"; //$NON-NLS-1$
                    slm.init(infoDir, rootDir, defaultLicenseDir, slipDir, 5);

                } else {

                    String s = "! This Platform does NOT Support the Access to Slip Sets from License Manager"; //$NON-NLS-1$
                    System.out.println(s);
                    LOGGER.warn(s);
                }
                action = "loading"; //$NON-NLS-1$
                slm.load();
            }
        } catch (Throwable t) {

            String s = "! Exception / Error while " + action + " license Manager"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            System.out.println(s);
            LOGGER.warn(s, t);

            // The four directories are logged so the failing configuration can be seen alongside
            // the exception.
            LOGGER.warn("  * infoDir - " + infoDir); //$NON-NLS-1$
            LOGGER.warn("  * rootDir - " + rootDir); //$NON-NLS-1$
            LOGGER.warn("  * licenseDefaultDir - " + defaultLicenseDir); //$NON-NLS-1$
            LOGGER.warn("  * slipDir - " + slipDir); //$NON-NLS-1$
        }
    }

    /**
     * Called from the constructor, so LicensePropertiesImpl.INSTANCE must be usable during
     * SanctAgent's static initialization.
     */
    protected SanctLicenseManager buildLicenseManager() {
        return buildLicenseManager0(LicensePropertiesImpl.INSTANCE.getLibDir());
    }

    protected SanctLicenseManager buildLicenseManager0(File libDir) {
        SanctLicenseManager result = null;
        File docsDir = null;
        result = buildLicenseManager1(buildSanctFactory(libDir));

        return result;

    }

    /**
     * Returns null when the factory is null, when creation returns null, or when creation throws
     * an Exception. A usable manager has strong file locking turned off before it is returned.
     */
    private SanctLicenseManager buildLicenseManager1(SanctFactory sanctFactory) {
        SanctLicenseManager result = null;
        if (null != sanctFactory) {
            try {
                result = sanctFactory.newLicenseManagerInstance();
                if (null != result) {
                    result.useStrongFileLocking(false);
                } else {
                    LOGGER.warn("! Error while creating new LicenseManager. Created licenseManager is null"); //$NON-NLS-1$
                }
            } catch (Exception e) {
                LOGGER.error("! Error while initializing LicenseManager", e); //$NON-NLS-1$
            }
        }
        return result;
    }

    /**
     * An existing libDir becomes a single-entry URL array and a missing one becomes an empty
     * array. The class loader of SanctAgent is the parent for the factory.
     */
    private SanctFactory buildSanctFactory(File libDir) {
        SanctFactory result = null;
        URL[] urls = null;
        if (JitFile.UTILS.exists(libDir)) {
            try {
                urls = new URL[] { libDir.toURI().toURL() };
            } catch (MalformedURLException e) {
                LOGGER.error("! Error converting libDir to URL", e); //$NON-NLS-1$
            }
        } else {
            urls = new URL[] {};
        }
        result = buildSanctFactory0(urls, getClass().getClassLoader());

        return result;
    }

    /**
     * Any Throwable from the SanctFactory constructor is logged and yields null.
     */
    private SanctFactory buildSanctFactory0(URL[] url, ClassLoader c) {
        SanctFactory result = null;
        try {
            result = new SanctFactory(url, c);
        } catch (Throwable e) {
            LOGGER.error("! Error while creating new SanctFactory", e); //$NON-NLS-1$
        }

        return result;
    }

    /**
     * Returns null when there is no license manager. A SanctException from the manager propagates
     * to the caller.
     */
    public Integer getRegistrationKey() throws SanctException {
        // the slips are loaded before the registration key is queried
        getWholeSlipSet();

        SanctLicenseManager licMan = getLicenseManager();
        Integer regKey = null;

        if (null != licMan) {
            regKey = licMan.getRegistrationKey();
        }
        return regKey;
    }

    // urldecode
    public LicensePackage urldecodeSlip(String slipString) {
        // Returns null when no manager exists or when fromString throws SanctException.
        LicensePackage result = null;
        try {
            SanctLicenseManager licenseManager = getLicenseManager();
            if (null != licenseManager) {
                result = licenseManager.fromString(slipString);
            }
        } catch (SanctException e) {
            LOGGER.error("! Error while creating new LicenseManager from a Slip. StackTrace: " + e.getStackTrace()); //$NON-NLS-1$
        }
        return result;
    }
}
