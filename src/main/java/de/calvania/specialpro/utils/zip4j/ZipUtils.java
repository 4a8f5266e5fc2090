/*
 * Reads the first entry of a password-protected zip archive or its header, and reads a four-byte
 * value from the start of a stream. getPassword derives the password from a fixed string, and read
 * applies it before opening the entry stream.
 */
package de.calvania.specialpro.utils.zip4j;

import android.util.Log;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.FileHeader;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.List;

public class ZipUtils {
	
	/**
	 * Returns a stream over the first entry only, or null when the archive has no entries.
	 */
	public static InputStream read(File zipFile) throws ZipException {
		ZipFile file = new ZipFile(zipFile);
		List<FileHeader> fileHeaders = file.getFileHeaders();
		if (!fileHeaders.isEmpty()) {
			FileHeader header = fileHeaders.get(0);
			
			// The password has to be set before getInputStream is called, so that an encrypted
			// entry can be read.
			file.setPassword(getPassword());
			return file.getInputStream(header);
		}
		return null;
	}
	
	public static FileHeader getHeader(File zipFile) throws ZipException {
		ZipFile file = new ZipFile(zipFile);
		List<FileHeader> fileHeaders = file.getFileHeaders();
		if (!fileHeaders.isEmpty()) {
			return fileHeaders.get(0);
		}
		return null;
	}
	
	/**
	 * Reads the first 14 bytes and returns bytes 10 to 13 as a big-endian int, because ByteBuffer
	 * defaults to big-endian order; an IOException yields 0.
	 */
	public static int getCRC32(InputStream zipFile){
		try {
			byte[] b = new byte[14];
			//noinspection ResultOfMethodCallIgnored
			zipFile.read(b, 0, 14);
			
			ByteBuffer bb = ByteBuffer.allocate(4);
			
			bb.put(b, 10, 4);
			((Buffer) bb).flip();
			
			return bb.getInt();
		} catch (IOException e) {
			e.printStackTrace();
		}
		Log.e("ZipUtils", "getCRC32: error reading ");
		return 0;
	}
	
	private static String getPassword() {
		String INITIAL_PASSWORD = "KoblenzDeutschesEck-Testdaten";
		
		String pass = new String(INITIAL_PASSWORD);
		
		// Derive a 32-character key: each character is shifted by 16 plus the low byte
		// of two password characters XORed together
		char[] key = new char[32];
		// The indexes i >> 1 and i & 0xF both stay between 0 and 15, so only the first 16
		// characters of the base string are used, and that string must have at least 16
		// characters.
		for (int i = 0; i < key.length; i++) {
			char keyChar = pass.charAt((i >> 1));
			int shift = (pass.charAt(i & 0xF) ^ keyChar) & 0xFF;
			shift += 16;
			keyChar += shift;
			key[i] = keyChar;
		}
		
		return new String(key);
	}
}
