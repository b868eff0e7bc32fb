package com.welnedor.abic;

/**
 * This config defines your web domain, API address and package name of this
 * app.
 *
 */
public class AbicConfig {

	// Main domain of your shop website.
	public static final String WEB_BASE_URL = "www.shop.example";

	// Base URL of your shop website.
	public static final String WEB_URL = "https://" + WEB_BASE_URL;

	// API base URL.
	public static final String API_BASE_URL = "https://api.shop.example";

	// App package name.
	public static final String PACKAGE_NAME = "com.welnedor.abic";

}
