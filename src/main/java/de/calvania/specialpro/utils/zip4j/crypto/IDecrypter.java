package de.calvania.specialpro.utils.zip4j.crypto;

import net.lingala.zip4j.exception.ZipException;

/**
 * Abstract interface for decrypter implementations
 *
 */
public interface IDecrypter {
  /**
   * Abstract method to decrypt data
   * 
   * @param buff
   * @param start
   * @param len
   * @return number of decrypted bytes
   * @throws ZipException
   */
  public int decryptData(byte[] buff, int start, int len) throws ZipException;
  
  /**
   * Abstract method to decrypt data
   * 
   * @param buff
   * @return number of bytes that was decrypted
   * @throws ZipException
   */
  public int decryptData(byte[] buff) throws ZipException;
}
