/*
 * Gzip-compresses and decompresses byte arrays and converts between bytes, hex strings and text.
 * decompress expects its payload to start with a two-byte length field, which it reads through
 * bytesToHex. I/O errors are printed and yield null instead of being thrown.
 */
package torviza.co.utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class HexUtils {

  public static byte[] compress(byte[] content) {
    byte[] result = null;
    // Null or empty input returns null rather than an empty gzip stream.
    if (content==null || content.length==0) {
        return null;
    }
    
    GZIPOutputStream gzipOs = null;
    try {
      ByteArrayOutputStream os = new ByteArrayOutputStream();
      
      gzipOs = new GZIPOutputStream(os);
       
      gzipOs.write(content);
      gzipOs.flush();
      // Closing the gzip stream writes its trailer, so the buffer is read only after close.
      gzipOs.close();
      result =  os.toByteArray();        
    } catch (IOException e) {
		System.out.println("Error I/O en la compresion");
		try {
			gzipOs.close();
		} catch (IOException e1) {
			System.out.println("Error I/O al cerrar el stream");
		}
		return result;
	}
    
    return result;
}
  
public static byte[] decompress(byte[] contentBytes)  {
    byte[] result = null;
    if (contentBytes==null || contentBytes.length==0) {
        return null;
    }
    GZIPInputStream gzipIs = null;
   try {
     ByteArrayInputStream is = new ByteArrayInputStream(contentBytes);
     gzipIs = new GZIPInputStream(is);
     ByteArrayOutputStream os = new ByteArrayOutputStream();
     int len;
     byte[] buffer = new byte[1024];
     while((len=gzipIs.read(buffer))>0){
        os.write(buffer,0,len);
     }
     gzipIs.close();
     os.close();
     result= os.toByteArray();
     
     // Los dos primeros bytes indican en hexadecimal la longitud del contenido
     byte[] lon = new byte[2];
     // The first two bytes, read as four hex digits, give the payload length: {0x01, 0x0A} is
     // "010a" = 266, so 268 bytes are kept, counting the prefix.
     lon[0] = result[0];
     lon[1] = result[1];

     int corte = Integer.parseInt(HexUtils.bytesToHex(lon), 16) + 2;
 
     byte[] resultTrim = new byte[corte];
     
     // Bytes past the declared length are dropped; output shorter than the declared length throws
     // ArrayIndexOutOfBoundsException, which is not caught.
     for (int i= 0; i < corte; i++){
    	 resultTrim[i] = result[i];
     }
     
     result = resultTrim;
     
   } catch (IOException e) {
		System.out.println("Error I/O en la descompresion"  + " - " +  e.getMessage());
		e.printStackTrace();
		try {
			gzipIs.close();
		} catch (IOException e1) {
			System.out.println("Error I/O al cerrar el stream");
		}
		return result;
	}
    return result;
}

  
  
  /** Metodo que convierte una Hexstring a un array de bytes **/
  public static byte[] hexToBytes(String str) {
      byte[] resultado = new byte[str.length() / 2];
      for (int i = 0; i < resultado.length; i++) {
          resultado[i] = (byte) (Integer.parseInt(str.substring(i * 2,
                  (i * 2) + 2), 16));
      }
      return resultado;
  }
  
  
  /** Devuelve la cadena de bytes pasada como parámetro convertida a un String
   *   con numeros hexadecimales **/

  public static String bytesToHex(byte[] cadena) {
      StringBuffer sb = new StringBuffer();
      for (int i = 0; i < cadena.length; i++) {
          // Adding 0x100 forces three hex digits and substring(1) drops the leading 1, so 0x0A
          // becomes "10a" then "0a".
          String hex = Integer.toHexString(0x0100 + (cadena[i] & 0x00FF))
                  .substring(1);
          sb.append(hex);
      }
      return sb.toString();
  }
  
  static public String hexToString(String hexString) {
	    StringBuilder hexStringBuilder = new StringBuilder();
	    // Stops at length-1, so an odd trailing digit is ignored; each pair becomes one char from
	    // 0 to 255.
	    for(int i=0; i < hexString.length()-1; i+=2 ) {

	          int hexValue =  Integer.parseInt(hexString.substring(i, i+2), 16) ;
	          hexStringBuilder.append((char)(hexValue));
  
	    }
	    return hexStringBuilder.toString();


	  }
  
  static public String stringToHex(String asciiString) {
	    char[] chars = asciiString.toCharArray();
	    StringBuffer hex = new StringBuffer();
	    for (int i = 0; i < chars.length; i++) {
	      // %02x pads to at least two digits, so 'A' gives "41", but a char above 0xFF such as
	      // U+20AC gives four digits that hexToString cannot pair back.
	      hex.append(String.format("%02x", (int) chars[i]));

	    }
	    return hex.toString();
	  }
  
  static public String bytesToDigits(byte[] bytes) {
	    StringBuffer hex = new StringBuffer();
	    for (int i = 0; i < bytes.length; i++) {

	      // Appends signed decimal values with no separator, so {1, -2, 30} gives "1-230".
	      hex = hex.append( bytes[i]);

	    }     
	    return hex.toString();
	  }


}
