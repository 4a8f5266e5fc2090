/*
 * Entry points that send a FeatureInfo to the check endpoint or a PurchaseInfo to the register
 * endpoint; each returns at once and reports its result through the callback.
 */
package de.calvania.specialpro.utils.updates;

public class UpdatesHandler {
	
	public static void check(FeatureInfo info, ApiSecureResponse callback) {
		new ApiController("user-products/check", info, callback).handle();
	}
	
	public static void register(PurchaseInfo info, ApiSecureResponse callback) {
		new ApiController("user-products/register", info, callback).handle();
	}
	
}
