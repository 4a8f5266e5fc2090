package de.calvania.specialpro.utils.zip4j.crypto;

import net.lingala.zip4j.exception.ZipException;

/**
 * Abstract interface for encrypter implementations
 *
 */
public interface IEncrypter {
  /**
   * Abstract method to encrypt data
   * 
   * @param buff
   * @param start
   * @param len
   * @return int number of encrypted bytes
   * @throws ZipException
   */
  public int encryptData(byte[] buff, int start, int len) throws ZipException;
  
  /**
   * Abstract method to encrypt data
   * 
   * @param buff
   * @return int number of encrypted bytes
   * @throws ZipException
   */
  public int encryptData(byte[] buff) throws ZipException;


}
