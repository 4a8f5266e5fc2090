/*
 * Request data for a product check: the product id under an empty key, the license email and the
 * package name, and all three are required keys.
 */
package de.calvania.specialpro.utils.updates;

public final class FeatureInfo extends ApiSecureInfo {
	
	public static FeatureInfo create(String productId) {
		FeatureInfo featureInfo = new FeatureInfo();
		featureInfo.set("", productId);
		featureInfo.set("email", loadEmail());
		featureInfo.set("packageName", packageName());
		return featureInfo;
	}
	
	private FeatureInfo() {
		this.mExpectedKeys.add("email");
		this.mExpectedKeys.add("");
		this.mExpectedKeys.add("packageName");
	}
}
