/*
 * Holds request fields as plain strings and produces or consumes them in encrypted, hex-encoded
 * form. Subclasses fill values through set and declare their required keys in mExpectedKeys.
 * getEncrypted encrypts every value for sending, decryptFrom replaces all values from an encrypted
 * map, and isFilled checks that each required key is present. One shared static MCrypt instance
 * serves every encrypt and decrypt call.
 */
package de.calvania.specialpro.utils.updates;

import de.calvania.specialpro.application.Application;
import de.calvania.specialpro.utils.Logger;
import de.calvania.specialpro.utils.MCrypt;
import de.calvania.specialpro.utils.license.License;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections4.map.UnmodifiableMap;

abstract class ApiSecureInfo {
	
	
	private static final Logger log = Logger.getLogger(ApiSecureInfo.class);
	private static final MCrypt sCrypt = new MCrypt();
	protected final Set<String> mExpectedKeys = new HashSet<>();
	/**
	 * Insertion order is kept, so encrypted maps and the POST body list fields in the order in
	 * which set was called.
	 */
	private Map<String, String> mValues = new LinkedHashMap<>();
	
	
	/**
	 * Loads the license lazily on first use, so that the email can be read from it.
	 */
	protected static License license() {
		final License instance = License.getInstance(Application.getInstance());
		
		if (!instance.isLoaded()) {
			instance.load();
		}
		return instance;
	}
	
	protected static String loadEmail() {
		return decrypt(license().getEmail());
	}
	
	protected static String packageName() {
		return "de.calvania.android";
	}
	
	/**
	 * Returns an empty string instead of throwing when encryption fails, so such a field is sent
	 * empty.
	 */
	private static String encrypt(final String string) {
		try {
			return MCrypt.bytesToHex(sCrypt.encrypt(string));
		} catch (final Exception e) {
			log.error(e, "ApiSecureInfo encrypt error");
			e.printStackTrace();
		}
		return "";
	}
	
	private static String decrypt(final String encrypted) {
		try {
			return new String(sCrypt.decrypt(encrypted));
		} catch (final Exception e) {
			log.error(e, "ApiSecureInfo decrypt error");
			e.printStackTrace();
		}
		return "";
	}
	
	/**
	 * Keys are copied as they are; only the values are encrypted.
	 */
	public final Map<String, String> getEncrypted() {
		final Map<String, String> encryptedMap = new LinkedHashMap<>(this.mValues.size());
		
		for (final Map.Entry<String, String> entry : this.mValues.entrySet()) {
			encryptedMap.put(entry.getKey(), encrypt(entry.getValue()));
		}
		return encryptedMap;
	}
	
	public final Map<String, String> getDecrypted() {
		return UnmodifiableMap.unmodifiableMap(this.mValues);
	}
	
	public final void decryptFrom(final Map<String, String> encryptedMap) {
		final Map<String, String> decryptedMap = new LinkedHashMap<>(encryptedMap.size());
		
		for (final Map.Entry<String, ?> entry : encryptedMap.entrySet()) {
			// A null value becomes the text "null" before it is decrypted.
			final String value = String.valueOf(entry.getValue());
			decryptedMap.put(entry.getKey(), decrypt(value));
		}
		// Replaces the values rather than merging them, so keys absent from the encrypted map are
		// dropped.
		this.mValues = decryptedMap;
	}
	
	public final boolean isFilled() {
		// Extra keys do not matter; only a missing required key makes this false.
		return this.mValues.keySet().containsAll(this.mExpectedKeys);
	}
	
	protected final ApiSecureInfo set(final String key, final String value) {
		// Values are trimmed, so a null value throws NullPointerException.
		this.mValues.put(key, value.trim());
		return this;
	}
	
	protected final String get(final String key) {
		return this.mValues.get(key);
	}
	
	@Override
	public String toString() {
		// Prints the encrypted form, so plain values do not show up in logs.
		return this.getEncrypted().toString();
	}
}
