/*
 * A MIME part that also keeps raw PKCS#7 bytes, storing and returning the array it is given.
 */
package com.garletia.connector.as2.internal.mime;

public class PKCS7MimePart extends MimePart {

  private byte[] pkcs7Bytes;

  public byte[] getPkcs7Bytes() {
    return pkcs7Bytes;
  }

  public void setPkcs7Bytes(byte[] pkcs7Bytes) {
    this.pkcs7Bytes = pkcs7Bytes;
  }
}
