/*
 * Checks how license properties are read from an ini file in the folder named by the
 * com.lanronia.client.cglm.dir property, which each test sets and the After method clears.
 * Variables in the paths are expanded whatever their case. Folders that don't exist fall back to
 * the root or to null. An ini named cglm_rap.ini is also read. ProductID 14609 is kept as given,
 * while 12345, or having no ini at all, gives 14009.
 */
package com.lanronia.client.core.env.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LicensePropertiesImplTest {

    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();

    @After
    public void clearProperty() {
        System.clearProperty("com.lanronia.client.cglm.dir");
    }

    private LicensePropertiesImpl propertiesFrom(File dir) {
        System.setProperty("com.lanronia.client.cglm.dir", dir.getPath());
        // An empty anonymous subclass, made only after the property is set, so the new instance
        // sees that folder.
        return new LicensePropertiesImpl() {
        };
    }

    private File ini(String name, String... lines) throws Exception {
        File ini = new File(folder.getRoot(), name);
        // Joins the lines with \n and writes them as UTF-8.
        Files.write(ini.toPath(), String.join("\n", lines).getBytes(StandardCharsets.UTF_8));
        return ini;
    }

    @Test
    public void cglmIniGivesTheFoldersWithVariablesExpandedAndTheProductId() throws Exception {
        File root = folder.newFolder("root");
        for (String sub : new String[] { "slips", "info", "license", "lib" }) {
            new File(root, sub).mkdir();
        }
        // ${MODULE_DIR}, ${ROOTDIR} and ${rootdir} all expand to the ini's folder here, so every
        // path lands under it.
        ini("cglm.ini", "[Lanronia License Management]", "RootDir=${MODULE_DIR}/root", "SlipDir=${ROOTDIR}/root/slips",
                "InfoDir=${rootdir}/root/info", "LicenseDir=${ROOTDIR}/root/license", "LibDir=${MODULE_DIR}/root/lib",
                "ProductID=14609");
        LicensePropertiesImpl properties = propertiesFrom(folder.getRoot());
        String dir = folder.getRoot().getPath();
        assertEquals(new File(dir + "/root"), properties.getRootDir());
        assertEquals(new File(dir + "/root/slips"), properties.getSlipDir());
        assertEquals(new File(dir + "/root/info"), properties.getInfoDir());
        assertEquals(new File(dir + "/root/license"), properties.getLicenseDir());
        assertEquals(new File(dir + "/root/lib"), properties.getLibDir());
        assertEquals("14609", properties.getProductId());
    }

    @Test
    public void otherIniNamesMissingFoldersAndOtherProductsFallBack() throws Exception {
        File root = folder.newFolder("root");
        new File(root, "license").mkdir();
        ini("cglm_rap.ini", "[Lanronia License Management]", "RootDir=${ROOTDIR}/root", "SlipDir=${ROOTDIR}/none",
                "ProductID=12345");
        LicensePropertiesImpl properties = propertiesFrom(folder.getRoot());
        assertEquals(new File(folder.getRoot().getPath() + "/root"), properties.getRootDir());
        // SlipDir names a missing folder and so falls back to the root; LicenseDir is absent from
        // the ini yet resolves to root/license, which exists.
        assertEquals(properties.getRootDir(), properties.getSlipDir());
        assertEquals(new File(properties.getRootDir(), "license"), properties.getLicenseDir());
        assertNull(properties.getLibDir());
        assertEquals("14009", properties.getProductId());
    }

    @Test
    public void folderWithoutIniGivesTheDefaults() throws Exception {
        LicensePropertiesImpl properties = propertiesFrom(folder.getRoot());
        // Without any ini the root is the current folder, and getIniDir still gives the configured
        // folder.
        assertEquals(new File("."), properties.getRootDir());
        assertNull(properties.getLibDir());
        assertEquals("14009", properties.getProductId());
        assertEquals(folder.getRoot().getPath(), properties.getIniDir());
    }
}
