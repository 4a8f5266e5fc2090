/*
 * Request data for registering a purchase: the product id under an empty key, the license email,
 * the purchase token and the package name. Each of the four is listed as a required key, so
 * isFilled checks all of them.
 */
package de.calvania.specialpro.utils.updates;

public final class PurchaseInfo extends ApiSecureInfo {
	
	public static PurchaseInfo create(final String productId, final String purchaseToken) {
		final PurchaseInfo featureInfo = new PurchaseInfo();
		featureInfo.set("", productId);
		featureInfo.set("email", loadEmail());
		featureInfo.set("purchaseToken", purchaseToken);
		featureInfo.set("packageName", packageName());
		return featureInfo;
	}
	
	private PurchaseInfo() {
		this.mExpectedKeys.add("email");
		this.mExpectedKeys.add("");
		this.mExpectedKeys.add("purchaseToken");
		this.mExpectedKeys.add("packageName");
	}
}
