/*
 * Holds an API level, two domain names and an identifier string as public constants.
 */
package com.evriza.capptain;

public class Capptain {
	public final static int API_LEVEL = 18;
	public final static String API_DOMAIN = "api.prod.capptain.com";
	public final static String CAPPTAIN_DOMAIN = "prod.capptain.com";

	public final static String API_ID = "YOUR_API_ID";
}
