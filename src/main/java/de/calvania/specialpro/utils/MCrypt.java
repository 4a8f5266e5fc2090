/*
 * AES encryption of short texts with constant key material, plus hex conversion. encrypt gives raw
 * bytes that bytesToHex turns into lower-case hex, and decrypt reverses both steps. Each call gets
 * its own Cipher, so no cipher state carries from one call to the next.
 */
package de.calvania.specialpro.utils;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES/CBC with PKCS5 padding, a fixed key and a fixed IV: the same text always gives the same
 * bytes (License.isEco compares ciphertexts), and decrypt returns the text without padding, so
 * callers use new String(decrypt(hex)) as is.
 */
public class MCrypt {

    /**
     * Its byte length sets the AES key size.
     */
    private static final byte[] KEY = "spro-lic-key-v01".getBytes(StandardCharsets.US_ASCII);
    /**
     * CBC needs an IV of one 16-byte AES block.
     */
    private static final byte[] IV = "spro-lic-iv--v01".getBytes(StandardCharsets.US_ASCII);
    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";

    private final SecretKeySpec keySpec = new SecretKeySpec(KEY, "AES");
    private final IvParameterSpec ivSpec = new IvParameterSpec(IV);

    public byte[] encrypt(String text) throws Exception {
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, keySpec, ivSpec);
        // Padding makes the output a whole number of 16-byte blocks: 16 bytes for a 5-character
        // ASCII text, 32 for a 16-character one.
        return cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
    }

    /** Takes the hex of bytesToHex (either case); gives the UTF-8 bytes of the text. */
    public byte[] decrypt(String hex) throws Exception {
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.DECRYPT_MODE, keySpec, ivSpec);
        // A wrong length or wrong padding makes doFinal throw; a malformed hex string already
        // fails in hexToBytes.
        return cipher.doFinal(hexToBytes(hex));
    }

    /** Lower-case hex, two digits per byte; null gives null. */
    public static String bytesToHex(byte[] data) {
        if (data == null) {
            return null;
        }
        StringBuilder hex = new StringBuilder(data.length * 2);
        for (byte b : data) {
            // The masks are needed because a negative byte sign-extends when shifted. Byte 0xFF
            // gives high nibble 15 and low nibble 15, so "ff"; byte 0x0A gives "0a".
            hex.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
        }
        return hex.toString();
    }

    private static byte[] hexToBytes(String hex) {
        // An odd length such as "abc" cannot form whole bytes and is rejected before any parsing.
        if (hex.length() % 2 != 0) {
            throw new IllegalArgumentException("Odd hex length: " + hex.length());
        }
        byte[] data = new byte[hex.length() / 2];
        for (int i = 0; i < data.length; i++) {
            int high = Character.digit(hex.charAt(2 * i), 16);
            int low = Character.digit(hex.charAt(2 * i + 1), 16);
            // Character.digit returns -1 for a character that is not a hex digit, such as 'g'.
            if (high < 0 || low < 0) {
                throw new IllegalArgumentException("Not hex: " + hex);
            }
            // "7F" gives high 7 and low 15, so 0x7F.
            data[i] = (byte) ((high << 4) | low);
        }
        return data;
    }
}
