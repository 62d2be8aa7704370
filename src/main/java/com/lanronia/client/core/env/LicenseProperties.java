/*
 * Declares the license directories and product id that client code reads from its settings.
 */
package com.lanronia.client.core.env;

import java.io.File;

public interface LicenseProperties {

	public File getRootDir();

	public File getSlipDir();

	public File getInfoDir();
	
	public File getLicenseDir();

	public File getLibDir();
	
	public String getProductId();
	
}
