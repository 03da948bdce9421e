/*
 * Computes the SHA-1 digest of a string's default-charset bytes and returns it as 40 lowercase hex
 * characters.
 */
package torviza.co.utils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Sha1Hash {

/**
 * Calcula el hash SHA1 de una cadena
 */
  public static String hash(String cadena) throws NoSuchAlgorithmException {
    String resultado = "";
    byte[] bytesOfMessage = cadena.getBytes();
    MessageDigest md = MessageDigest.getInstance("SHA1");
    md.update(bytesOfMessage);
    byte[] digest = md.digest();
    for (int i = 0; i < digest.length; i++) {
      int result = digest[i] & 0xFF;
      // Values below 16 get a leading zero, so 0x0A gives "0a" and each of the 20 digest bytes
      // takes two chars.
      if (Integer.toHexString(result).length() == 1)
        resultado = resultado + "0";
      resultado = resultado + Integer.toHexString(result);
    }
    return resultado;
  }
}
