/*
 * DES and triple-DES encryption helpers with the hex and byte conversions they rely on. The DES
 * methods cut a text key to 8 bytes and work on strings. The triple-DES methods decode a hex key
 * with hexToBytes, expand it to 24 bytes and return results as lowercase hex from bytesToHex. Each
 * call creates its own key factory and Cipher, so no cipher state is shared.
 */
package torviza.co.utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.DESedeKeySpec;

public class CipherUtils {

	/**
	 * Método que usaremos para cifrar nuestra cadena.
	 */
	public static byte[] encryptDes(String cadena, String claveTexto)
			throws InvalidKeyException, NoSuchAlgorithmException,
			InvalidKeySpecException, BadPaddingException,
			IllegalBlockSizeException, NoSuchPaddingException {
		SecretKey key = null;

		// Bytes para guardar la clave en bytes
		byte[] clave = new byte[8];

		// The key is the default-charset bytes of claveTexto cut to 8: a longer key keeps only its
		// first 8 bytes, and a shorter one such as "abc" is followed by zero bytes.
		byte[] b_bytes = claveTexto.getBytes();
		for (int i = 0; i < b_bytes.length && i < 8; i++) {
			clave[i] = b_bytes[i];
		}

		// Creamos un generador de claves para DES
		SecretKeyFactory skf = SecretKeyFactory.getInstance("DES");
		// Creamos un cifrador para DES (en modo ECB)
		Cipher cifrado = Cipher.getInstance("DES/ECB/PKCS5Padding");

		// Generamos la clave (simétrica)
		key = skf.generateSecret(new DESKeySpec(clave));
		// PKCS5 padding always adds 1 to 8 bytes, so a 5-byte message gives 8 bytes of ciphertext
		// and an 8-byte one gives 16.
		cifrado.init(Cipher.ENCRYPT_MODE, key);

		byte[] digest = cifrado.doFinal(cadena.getBytes());
		 

		 return digest;
		 		}

	/**
	 * Reverses encryptDes with the same 8-byte key derivation; a wrong key or altered ciphertext
	 * usually fails the padding check with BadPaddingException.
	 */
	public static String decryptDes(byte[] encripted, String claveTexto)
			throws InvalidKeyException, NoSuchAlgorithmException,
			InvalidKeySpecException, BadPaddingException,
			IllegalBlockSizeException, NoSuchPaddingException {
		SecretKey key = null;

		// Bytes para guardar la clave en bytes
		byte[] clave = new byte[8];

		byte[] b_bytes = claveTexto.getBytes();
		for (int i = 0; i < b_bytes.length && i < 8; i++) {
			clave[i] = b_bytes[i];
		}
		
		DESKeySpec desKeySpec = new DESKeySpec(clave);
		key = SecretKeyFactory.getInstance("DES").generateSecret(desKeySpec);
		Cipher desCipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
		desCipher.init(Cipher.DECRYPT_MODE, key);
		
		// Ciphertext from encryptDes is already a multiple of 8 bytes, so padToBlock returns it
		// unchanged here.
		byte[] salida = desCipher.doFinal(padToBlock(encripted)); 
		// new String uses the default charset, which matches the getBytes in encryptDes only when
		// both run with the same default.
		return new String(salida);
 
		

	}
	
	/**
	 * Encrypts like encryptDes, but encodes the text as UTF-16 and returns the ciphertext as a
	 * string.
	 */
	public static String encryptDesToString(String cadena, String claveTexto)
			throws IOException, InvalidKeyException, NoSuchAlgorithmException,
			InvalidKeySpecException, BadPaddingException,
			IllegalBlockSizeException, NoSuchPaddingException {
		SecretKey key = null;

		// Bytes para guardar la clave en bytes
		byte[] clave = new byte[8];

		byte[] b_bytes = claveTexto.getBytes();
		for (int i = 0; i < b_bytes.length && i < 8; i++) {
			clave[i] = b_bytes[i];
		}

		// Creamos un generador de claves para DES
		SecretKeyFactory skf = SecretKeyFactory.getInstance("DES");
		// Creamos un cifrador para DES (en modo ECB)
		Cipher cifrado = Cipher.getInstance("DES/ECB/PKCS5Padding");

		// Generamos la clave (simétrica)
		key = skf.generateSecret(new DESKeySpec(clave));
		cifrado.init(Cipher.ENCRYPT_MODE, key);

		 
		 
		  // Java's UTF-16 encoder writes a two-byte byte-order mark, then two bytes per char, so
		  // "ab" becomes 6 bytes and then 8 bytes of ciphertext.
		  byte[] digest = cifrado.doFinal(cadena.getBytes("UTF-16"));
		 
		 
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		baos.write(digest);
		baos.flush();
		baos.close();
		// ISO-8859-1 maps each byte value to exactly one char, so getBytes("ISO-8859-1") on the
		// result recovers the ciphertext bytes.
		return baos.toString("ISO-8859-1");
		 		}
	

	/**
	 * Reads two hex digits per byte in either case, e.g. "0aFF" gives {10, -1}; an odd last digit
	 * is ignored and a non-hex pair throws NumberFormatException.
	 */
	public static byte[] hexToBytes(String str) {
		byte[] resultado = new byte[str.length() / 2];
		for (int i = 0; i < resultado.length; i++) {
			resultado[i] = (byte) (Integer.parseInt(str.substring(i * 2,
					(i * 2) + 2), 16));
		}
		return resultado;
	}

	// Devuelve la cadena de bytes pasada como parámetro convertida a un String
	// con números hexadecimales

	public static String bytesToHex(byte[] cadena) {

		String aux = "";
		ByteArrayInputStream s = new ByteArrayInputStream(cadena);
		int letter;
		// read returns 0 to 255 and -1 only at the end, so -1 reads as 255 and prints "ff";
		// single-digit values get a leading zero, so 10 prints "0a".
		for (letter = s.read(); letter != -1; letter = s.read()) {
			String auxi = Integer.toHexString(letter);
			if (auxi.length() < 2)

				aux += "0";

			aux += auxi;

		}
		 

		return aux;

	}

	/**
	 * Formats bytes as uppercase hex pairs joined by colons, e.g. {10, -1} gives "0A:FF"; an empty
	 * array gives an empty string.
	 */
	public static synchronized String toColonHex(byte[] bytes) {
		 StringBuffer sb = new StringBuffer();

		    int end = bytes.length;

		    for (int i = 0 ; i < end ; i++) {
		        appendHexByte(bytes[i],sb);

		        if (i < end - 1) {
		            sb.append(":");
		        }
		    }

		    return sb.toString();
	}
	
	 public static synchronized void appendHexByte(byte b, 
	                                                   StringBuffer buf) {
		 
		 char hexChar[] = {
			        '0', '1', '2', '3', '4', '5', '6', '7',
			        '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'
			    };
			    // Masking before shifting keeps both indexes in 0 to 15 even for negative bytes:
			    // -1 is 0xFF, giving high 15 and low 15.
			    int high = ((b & 0xf0) >> 4);
			    int low = (b & 0x0f);

			    buf.append(hexChar[high]);
			    buf.append(hexChar[low]);
	}

	 /**
	  * Keeps only each char's low 8 bits, so 'é' (0xE9) becomes -23 and chars above 0xFF lose
	  * their high bits.
	  */
	 public static byte[] stringToBytes(String texto){
		  
		  	byte[] result;
		  	char[] string;
		  
		  	string = texto.toCharArray();
		  
		  	result = new byte[string.length];
		  
		  	for (int i=0; i<string.length; i++)
		  	{
		  		result[i]=(byte) string[i];
		  	}
		  
		  	return result;
		 }

		// Rellena con ceros hasta un múltiplo de 8 bytes
		public static byte[] padToBlock(byte[] bloq) {

			byte[] salida = null;
			int faltantes = 0;
			int extraSpace = 0;
			// For 13 bytes the remainder is 5, so 3 zero bytes are appended to reach 16.
			int desbloq = bloq.length % 8;
			if (desbloq != 0) {
				faltantes = 8 - desbloq;
				extraSpace = bloq.length + faltantes;
				List<Byte> list = new ArrayList<Byte>();
				for (int i = 0; i < bloq.length + faltantes; i++) {
					if (i < bloq.length) {
						list.add(bloq[i]);
					} else
						list.add(new Byte("0"));
						
				}

				salida = new byte[list.size()];
				int i = 0;
				for (byte value : list) {
					salida[i++] = value;

				}
			} else
				salida = bloq;

			// When the length is already a multiple of 8, including 0, the caller's own array
			// comes back rather than a copy.
			return salida;
		}

		public static String encryptTripleDesHex(String msgHex,
				String claveHex) throws InvalidKeyException,
				NoSuchAlgorithmException, InvalidKeySpecException, 
				NoSuchPaddingException {

			String algor = "DESede";
			// claveHex must hold at least 32 hex digits (16 bytes), or the copies below throw
			// ArrayIndexOutOfBoundsException; digits past the 32nd are ignored.
			byte[] claveSimple = hexToBytes(claveHex);
			// La clave de 24 bytes
			byte[] keyValue = new byte[24];
			// The 24-byte key is K1 K2 K1: bytes 0 to 15 of the hex key, then bytes 0 to 7 again.
			System.arraycopy(claveSimple, 0, keyValue, 0, 16);
			System.arraycopy(claveSimple, 0, keyValue, 16, 8);
			DESedeKeySpec myKeySpec = new DESedeKeySpec(keyValue);
			SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(algor);
			Cipher cipher = Cipher.getInstance(algor + "/ECB/PKCS5Padding");

			SecretKey key = keyFactory.generateSecret(myKeySpec);
			byte[] encrypted=null;
			
			try{
				cipher.init(Cipher.ENCRYPT_MODE, key);
				
				encrypted = cipher.doFinal(hexToBytes(msgHex));
			}catch (Exception e) {				
				// Key, block-size and padding failures surface as an unchecked
				// IllegalArgumentException wrapping the original.
				throw new IllegalArgumentException(e);
			}
			
				

			// An 8-byte message yields 16 ciphertext bytes, returned as 32 hex characters.
			return bytesToHex(encrypted);

		}

		/**
		 * The decoded ciphertext length must be a multiple of 8, and the recovered plaintext is
		 * returned as lowercase hex, not as text.
		 */
		public static String decryptTripleDesHex(String msgHex,
				String claveHex) throws InvalidKeyException,
				NoSuchAlgorithmException, InvalidKeySpecException,
				NoSuchPaddingException {

			String algor = "DESede";
			byte[] claveSimple = hexToBytes(claveHex);

			// La clave de 24 bytes
			byte[] keyValue = new byte[24];
			System.arraycopy(claveSimple, 0, keyValue, 0, 16);
			System.arraycopy(claveSimple, 0, keyValue, 16, 8);

			DESedeKeySpec myKeySpec = new DESedeKeySpec(keyValue);
			SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(algor);
			Cipher cipher = Cipher.getInstance(algor + "/ECB/PKCS5Padding");
			SecretKey key = keyFactory.generateSecret(myKeySpec);
			byte[] decrypted=null;
			
			try{
			cipher.init(Cipher.DECRYPT_MODE, key);

		    decrypted = cipher.doFinal(hexToBytes(msgHex));
			}catch (Exception e) {				
				throw new IllegalArgumentException(e);
			}

			return bytesToHex(decrypted);

		}

		/**
		 * Uses the same key expansion as encryptTripleDesHex, but takes the message as raw bytes;
		 * the result is still hex.
		 */
		public static String encryptTripleDes(byte[] msg,
				String claveHex) throws InvalidKeyException,
				NoSuchAlgorithmException, InvalidKeySpecException,
				NoSuchPaddingException {

			String algor = "DESede";
			byte[] claveSimple = hexToBytes(claveHex);

			byte[] keyValue = new byte[24];
			System.arraycopy(claveSimple, 0, keyValue, 0, 16);
			System.arraycopy(claveSimple, 0, keyValue, 16, 8);

			DESedeKeySpec myKeySpec = new DESedeKeySpec(keyValue);
			SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(algor);
			Cipher cipher = Cipher.getInstance(algor + "/ECB/PKCS5Padding");

			SecretKey key = keyFactory.generateSecret(myKeySpec);
			byte[] encrypted=null;
			
				try{
					cipher.init(Cipher.ENCRYPT_MODE, key);

					encrypted = cipher.doFinal(msg);
				}catch (Exception e) {
					throw new IllegalArgumentException(e);
				
				}
				
			

			return bytesToHex(encrypted);

		}

		/**
		 * Takes raw ciphertext bytes, so output from encryptTripleDes must pass through hexToBytes
		 * first; the plaintext comes back as hex.
		 */
		public static String decryptTripleDes(byte[] msg,
				String claveHex) throws InvalidKeyException,
				NoSuchAlgorithmException, InvalidKeySpecException,
				NoSuchPaddingException {

			String algor = "DESede";
			byte[] claveSimple = hexToBytes(claveHex);

			byte[] keyValue = new byte[24];
			System.arraycopy(claveSimple, 0, keyValue, 0, 16);
			System.arraycopy(claveSimple, 0, keyValue, 16, 8);

			DESedeKeySpec myKeySpec = new DESedeKeySpec(keyValue);
			SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(algor);
			Cipher cipher = Cipher.getInstance(algor + "/ECB/PKCS5Padding");
			SecretKey key = keyFactory.generateSecret(myKeySpec);
			byte[] decrypted=null;
			try{
		    cipher.init(Cipher.DECRYPT_MODE, key);

		    decrypted = cipher.doFinal(msg);
			}catch(Exception e){
				throw new IllegalArgumentException(e);
			}

			return bytesToHex(decrypted);

		}

		
}
