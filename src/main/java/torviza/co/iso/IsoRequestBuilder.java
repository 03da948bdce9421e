/*
 * Builds ISO 8583 request messages for a set of operations, using the j8583 library and the field
 * layouts in configISO.xml on the classpath. Every builder follows the same path: it checks
 * required arguments, creates a fresh MessageFactory, and makes a binary message of the given type
 * with header "00000". It then fills the shared fields 3, 7, 11, 12, 13, 41, 48 and 64, and most
 * builders add an operation-specific pipe-separated field 60. Nothing is kept between calls, so
 * the methods can be called in any order, and each returned IsoMessage belongs to the caller.
 */
package torviza.co.iso;

import com.solab.iso8583.IsoMessage;
import com.solab.iso8583.IsoType;
import com.solab.iso8583.MessageFactory;
import com.solab.iso8583.parse.ConfigParser;

import lombok.SneakyThrows;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The class has no fields, and each method reads configISO.xml again on every call, so no factory
 * or message is shared between calls or threads.
 */
public class IsoRequestBuilder {
	
	@SneakyThrows
	public IsoMessage buildPaymentMessage(String estacion, String usuario,
									   int producto, String referencia,int valor,
									   int idPos, String processingCode, int messageType, String version){
		if(estacion==null){
			throw new Exception("Falta parametro estacion");
		}
		if(usuario==null){
			throw new Exception("Falta parametro usuario");
		}
		// A missing or unreadable configISO.xml fails here with the parser's exception, which also
		// passes through undeclared.
		MessageFactory mf=ConfigParser.createFromClasspathConfig("configISO.xml");
		// The binary flag is set on the factory before newMessage so the new message is created
		// binary. It is then set on the message itself as well.
		mf.setUseBinaryMessages(true);
		// newMessage copies any template fields that configISO.xml defines for this message type,
		// and the setValue calls below replace those with the same numbers.
		IsoMessage m=mf.newMessage(messageType);
		m.setBinary(true);
		mf.setUseBinaryMessages(true);
		// This header text is written ahead of the message type when the message is encoded.
		m.setIsoHeader("00000");
		// processingCode is a String formatted as NUMERIC 6, so a shorter code is left-padded with
		// zeros, and "1" becomes "000001".
		m.setValue(3, processingCode, IsoType.NUMERIC, 6);
		// HH is the 24-hour clock. The ten digits match the NUMERIC length of field 7.
		SimpleDateFormat formato= new SimpleDateFormat("yyyyMMddHH");
		// formato uses the JVM's default time zone, so the date and hour follow the host clock
		// setting.
		m.setValue(7, formato.format(new Date()), IsoType.NUMERIC, 10);
		// NUMERIC 6 left-pads with zeros, so 42 becomes "000042". The payment builders also end
		// field 60 with idPos, so the same number appears twice.
		m.setValue(11, idPos, IsoType.NUMERIC, 6);
		// TIME takes its length from the type, which is why 0 is passed, and writes the current
		// time as HHmmss.
		m.setValue(12, new Date(), IsoType.TIME, 0);
		// DATE4 writes only month and day as MMdd, and the year is carried by field 7.
		m.setValue(13, new Date(), IsoType.DATE4, 0);
		// ALPHA 8 pads a shorter estacion with spaces on the right to eight characters.
		m.setValue(41, estacion, IsoType.ALPHA, 8);
		// Layout is estacion, an empty slot, usuario, version; a null version is written as the text
		// "null".
		// Example: "E1||u1|h".
		String f48=estacion+"||"+usuario+"|"+version;
		// LLLVAR writes a three-digit length prefix before the text, so f48 must stay within 999
		// characters.
		m.setValue(48, f48, IsoType.LLLVAR,f48.length());
		String f60=null;
		// With referencia null, valor 0, producto 5 and idPos 12 this gives "5|WINP|12"; with
		// referencia "A1" the next branch gives "5|A1|WINP|12".
		if(referencia==null && valor ==0)
			f60=producto+"|WINP|"+idPos;
		if(referencia!=null &&valor ==0)
			f60=producto+"|"+referencia+"|WINP|"+idPos;
		// Any nonzero valor lands here, even with a null referencia, which is then written as
		// "null", e.g. "5|null|3|WINP|12".
		if(f60==null)
			f60=producto+"|"+referencia+"|"+valor+"|WINP|"+idPos;
		m.setValue(60, f60, IsoType.LLLVAR, f60.length());
		// NUMERIC 16 turns 0 into sixteen zeros, and every builder sets field 64 this way.
		m.setValue(64, 0 , IsoType.NUMERIC, 16);
		return m;
	}
	
	/**
	 * Unlike buildPaymentMessage, referencia is always written. valor is dropped with its separator
	 * when zero or negative, and celular when null, so later positions in field 60 shift.
	 */
	@SneakyThrows
	public IsoMessage buildPaymentDetailMessage(String estacion, String usuario,
			int producto, String referencia, int valor, String celular, int idPos, 
			String processingCode, int messageType, String version){
		if(estacion==null){
			throw new Exception("Falta parametro estacion");
		}
		if(usuario==null){
			throw new Exception("Falta parametro usuario");
		}
		MessageFactory mf=ConfigParser.createFromClasspathConfig("configISO.xml");
		mf.setUseBinaryMessages(true);
		IsoMessage m=mf.newMessage(messageType);
		m.setBinary(true);
		mf.setUseBinaryMessages(true);
		m.setIsoHeader("00000");
		m.setValue(3, processingCode, IsoType.NUMERIC, 6);
		SimpleDateFormat formato= new SimpleDateFormat("yyyyMMddHH");
		m.setValue(7, formato.format(new Date()), IsoType.NUMERIC, 10);
		m.setValue(11, idPos, IsoType.NUMERIC, 6);
		m.setValue(12, new Date(), IsoType.TIME, 0);
		m.setValue(13, new Date(), IsoType.DATE4, 0);
		m.setValue(41, estacion, IsoType.ALPHA, 8);
		String f48=estacion+"||"+usuario+"|"+version;
		m.setValue(48, f48, IsoType.LLLVAR,f48.length());
		// The buffer is filled in a fixed order: producto, referencia, the optional valor and
		// celular, then WINP and idPos.
		StringBuffer f60=new StringBuffer();
		f60.append(producto);
		f60.append("|");
		// referencia is not checked, so a null is appended as the text "null" in the second
		// position.
		f60.append(referencia);
		f60.append("|");
		// Example: producto 5, referencia "A1", valor 0, celular "3" and idPos 7 give
		// "5|A1|3|WINP|7".
		if(valor >0){
		f60.append(valor);
		f60.append("|");
		}
		if(celular != null){
		f60.append(celular);
		f60.append("|");
		}
		// WINP and idPos always close the field, whatever optional parts came before.
		f60.append("WINP|");
		f60.append(idPos);
		// The length passed is the buffer's current character count after all appends.
		m.setValue(60, f60, IsoType.LLLVAR, f60.length());
		m.setValue(64, 0 , IsoType.NUMERIC, 16);
		return m;
	}
	
	/**
	 * The text passed as numero is sent in field 60. A null value is rejected before any message
	 * is built.
	 */
	@SneakyThrows
	public IsoMessage buildNumberQueryMessage(String estacion, 
			String usuario, String numero, int idPos, String processingCode, int messageType, String version){
		if(estacion==null){
			throw new Exception("Falta parametro estacion");
		}
		if(usuario==null){
			throw new Exception("Falta parametro usuario");
		}
		// numero is checked here because its length is taken for field 60 further down.
		if(numero==null){
			throw new Exception("Falta parametro numero");
		}
		MessageFactory mf=ConfigParser.createFromClasspathConfig("configISO.xml");
		mf.setUseBinaryMessages(true);
		IsoMessage m=mf.newMessage(messageType);
		m.setBinary(true);
		mf.setUseBinaryMessages(true);
		m.setIsoHeader("00000");
		m.setValue(3, processingCode, IsoType.NUMERIC, 6);
		SimpleDateFormat formato= new SimpleDateFormat("yyyyMMddHH");
		m.setValue(7, formato.format(new Date()), IsoType.NUMERIC, 10);
		m.setValue(11, idPos, IsoType.NUMERIC, 6);
		m.setValue(12, new Date(), IsoType.TIME, 0);
		m.setValue(13, new Date(), IsoType.DATE4, 0);
		m.setValue(41, estacion, IsoType.ALPHA, 8);
		String f48=estacion+"||"+usuario+"|"+version;
		m.setValue(48, f48, IsoType.LLLVAR,f48.length());
		// numero goes in unchanged with no pipes, so "12345" is sent with length 5.
		m.setValue(60, numero, IsoType.LLLVAR, numero.length());
		m.setValue(64, 0, IsoType.NUMERIC, 16);
		return m;
	}
	
	/**
	 * Sets only the shared fields and adds no field 60.
	 */
	@SneakyThrows
	public IsoMessage buildSimpleMessage(String estacion, 
			String usuario, int idPos, String processingCode, int messageType, String version){
		if(estacion==null){
			throw new Exception("Falta parametro estacion");
		}
		if(usuario==null){
			throw new Exception("Falta parametro usuario");
		}
		MessageFactory mf=ConfigParser.createFromClasspathConfig("configISO.xml");
		mf.setUseBinaryMessages(true);
		IsoMessage m=mf.newMessage(messageType);
		m.setBinary(true);
		mf.setUseBinaryMessages(true);
		m.setIsoHeader("00000");
		m.setValue(3, processingCode, IsoType.NUMERIC, 6);
		SimpleDateFormat formato= new SimpleDateFormat("yyyyMMddHH");
		m.setValue(7, formato.format(new Date()), IsoType.NUMERIC, 10);
		m.setValue(11, idPos, IsoType.NUMERIC, 6);
		m.setValue(12, new Date(), IsoType.TIME, 0);
		m.setValue(13, new Date(), IsoType.DATE4, 0);
		m.setValue(41, estacion, IsoType.ALPHA, 8);
		String f48=estacion+"||"+usuario+"|"+version;
		m.setValue(48, f48, IsoType.LLLVAR,f48.length());
		m.setValue(64, 0, IsoType.NUMERIC, 16);
		return m;
	}
	
	/**
	 * Like buildNumberQueryMessage, the only field 60 content is a single required string, here
	 * referencia.
	 */
	@SneakyThrows
	public IsoMessage buildReferenceQueryMessage(String estacion, String usuario, 
			String referencia, int idPos, String processingCode, int messageType, String version){
		if(estacion==null){
			throw new Exception("Falta parametro estacion");
		}
		if(usuario==null){
			throw new Exception("Falta parametro usuario");
		}
		if(referencia==null){
			throw new Exception("Falta parametro referencia");
		}
		MessageFactory mf=ConfigParser.createFromClasspathConfig("configISO.xml");
		mf.setUseBinaryMessages(true);
		IsoMessage m=mf.newMessage(messageType);
		m.setBinary(true);
		mf.setUseBinaryMessages(true);
		m.setIsoHeader("00000");
		m.setValue(3, processingCode, IsoType.NUMERIC, 6);
		SimpleDateFormat formato= new SimpleDateFormat("yyyyMMddHH");
		m.setValue(7, formato.format(new Date()), IsoType.NUMERIC, 10);
		m.setValue(11, idPos, IsoType.NUMERIC, 6);
		m.setValue(12, new Date(), IsoType.TIME, 0);
		m.setValue(13, new Date(), IsoType.DATE4, 0);
		m.setValue(41, estacion, IsoType.ALPHA, 8);
		String f48=estacion+"||"+usuario+"|"+version;
		m.setValue(48, f48, IsoType.LLLVAR,f48.length());
		// referencia keeps its own text, so "A1" is sent as "A1" with length 2.
		m.setValue(60, referencia, IsoType.LLLVAR, referencia.length());
		m.setValue(64, 0 , IsoType.NUMERIC, 16);
		return m;
	}
	
	/**
	 * Sends no field 60. Field 48 differs from buildSimpleMessage by carrying a fixed digit string
	 * in its second slot.
	 */
	@SneakyThrows
	public IsoMessage buildSimpleInquiryMessage(String estacion, String usuario,
			int idPos, String processingCode, int messageType, String version){
		if(estacion==null){
			throw new Exception("Falta parametro estacion");
		}
		if(usuario==null){
			throw new Exception("Falta parametro usuario");
		}
		MessageFactory mf=ConfigParser.createFromClasspathConfig("configISO.xml");
		mf.setUseBinaryMessages(true);
		IsoMessage m=mf.newMessage(messageType);
		m.setBinary(true);
		mf.setUseBinaryMessages(true);
		m.setIsoHeader("00000");
		m.setValue(3, processingCode, IsoType.NUMERIC, 6);
		SimpleDateFormat formato= new SimpleDateFormat("yyyyMMddHH");
		m.setValue(7, formato.format(new Date()), IsoType.NUMERIC, 10);
		m.setValue(11,idPos, IsoType.NUMERIC, 6);
		m.setValue(12, new Date(), IsoType.TIME, 0);
		m.setValue(13, new Date(), IsoType.DATE4, 0);
		m.setValue(41, estacion, IsoType.ALPHA, 8);
		// The fixed digit string fills the slot that the payment builders leave empty, so estacion
		// "E1", usuario "u1" and version "h" give "E1|" plus that string plus "|u1|h".
		String f48=estacion+"|8957123110539849804|"+usuario+"|"+version;
		m.setValue(48, f48, IsoType.LLLVAR,f48.length());
		m.setValue(64, 0 , IsoType.NUMERIC, 16);
		return m;
	}
	
	@SneakyThrows
	public IsoMessage buildDateRangeMessage(String estacion, String usuario,String fechaInicio, String fechaFin,
			int idPos, String processingCode, int messageType, String version){
		if(estacion==null){
			throw new Exception("Falta parametro estacion");
		}
		if(usuario==null){
			throw new Exception("Falta parametro usuario");
		}
		// Both range ends are required, because f60 is built from them without any further check.
		if(fechaInicio==null){
			throw new Exception("Falta parametro fechaInicio");
		}
		if(fechaFin==null){
			throw new Exception("Falta parametro fechaFin");
		}
		MessageFactory mf=ConfigParser.createFromClasspathConfig("configISO.xml");
		mf.setUseBinaryMessages(true);
		IsoMessage m=mf.newMessage(messageType);
		m.setBinary(true);
		mf.setUseBinaryMessages(true);
		m.setIsoHeader("00000");
		m.setValue(3, processingCode, IsoType.NUMERIC, 6);
		SimpleDateFormat formato= new SimpleDateFormat("yyyyMMddHH");
		m.setValue(7, formato.format(new Date()), IsoType.NUMERIC, 10);
		m.setValue(11, idPos, IsoType.NUMERIC, 6);
		m.setValue(12, new Date(), IsoType.TIME, 0);
		m.setValue(13, new Date(), IsoType.DATE4, 0);
		m.setValue(41, estacion, IsoType.ALPHA, 8);
		String f48=estacion+"||"+usuario+"|"+version;
		m.setValue(48, f48, IsoType.LLLVAR,f48.length());
		// The dates are joined as given, with no format check, so fechaInicio "X" and fechaFin "Y"
		// give "X|Y".
		String f60=fechaInicio+"|"+fechaFin;
		m.setValue(60, f60, IsoType.LLLVAR, f60.length());
		m.setValue(64, 0 , IsoType.NUMERIC, 16);
		return m;
	}

	/**
	 * None of the field 60 parts are checked, so any null argument, canal included, is written as
	 * the text "null". valor always appears as a number.
	 */
	@SneakyThrows
	public IsoMessage buildDetailedMessage(String estacion, String usuario, Integer canal, String vendedor, String banco,
			String transaccion, int valor, String tipoDeposito, String cuentaOrigen, String sucursal, String fechaPago, String observaciones, int idPos,
			String processingCode, int messageType, String version, String idCiudad, String hora){
		// Only estacion and usuario are checked, and every field 60 part may be null, as the note
		// above says.
		if(estacion==null){
			throw new Exception("Falta parametro estacion");
		}
		if(usuario==null){
			throw new Exception("Falta parametro usuario");
		}
		MessageFactory mf=ConfigParser.createFromClasspathConfig("configISO.xml");
		mf.setUseBinaryMessages(true);
		IsoMessage m=mf.newMessage(messageType);
		m.setBinary(true);
		mf.setUseBinaryMessages(true);
		m.setIsoHeader("00000");
		m.setValue(3, processingCode, IsoType.NUMERIC, 6);
		SimpleDateFormat formato= new SimpleDateFormat("yyyyMMddHH");
		m.setValue(7, formato.format(new Date()), IsoType.NUMERIC, 10);
		m.setValue(11, idPos, IsoType.NUMERIC, 6);
		m.setValue(12, new Date(), IsoType.TIME, 0);
		m.setValue(13, new Date(), IsoType.DATE4, 0);
		m.setValue(41, estacion, IsoType.ALPHA, 8);
		String f48=estacion+"||"+usuario+"|"+version;
		m.setValue(48, f48, IsoType.LLLVAR,f48.length());
		// Field 64 is set before field 60 here, which does not change the output because fields
		// are encoded in field-number order.
		m.setValue(64, 0, IsoType.NUMERIC, 16);
		// There are twelve parts with eleven pipes: canal, vendedor, banco, transaccion, valor,
		// tipoDeposito, cuentaOrigen, sucursal, fechaPago, observaciones, idCiudad and hora.
		String f60=canal+"|"+vendedor+"|"+banco+"|"+transaccion+"|"+valor+"|"+tipoDeposito+"|"+cuentaOrigen+"|"+sucursal+"|"+fechaPago+"|"+observaciones+"|"+idCiudad+"|"+hora;
		m.setValue(60, f60, IsoType.LLLVAR, f60.length());
		return m;
	}	
	
	/**
	 * Field 60 is the amount followed by cuentaDestino. Field 48 uses the fixed-value layout of
	 * buildSimpleInquiryMessage.
	 */
	@SneakyThrows
	public IsoMessage buildAmountMessage(String estacion, String usuario, 
			double valor, String cuentaDestino, int idPos, String processingCode, int messageType, String version){
		if(estacion==null){
			throw new Exception("Falta parametro estacion");
		}
		if(usuario==null){
			throw new Exception("Falta parametro usuario");
		}
		MessageFactory mf=ConfigParser.createFromClasspathConfig("configISO.xml");
		mf.setUseBinaryMessages(true);
		IsoMessage m=mf.newMessage(messageType);
		m.setBinary(true);
		mf.setUseBinaryMessages(true);
		m.setIsoHeader("00000");
		m.setValue(3, processingCode, IsoType.NUMERIC, 6);
		SimpleDateFormat formato= new SimpleDateFormat("yyyyMMddHH");
		m.setValue(7, formato.format(new Date()), IsoType.NUMERIC, 10);
		m.setValue(11, idPos, IsoType.NUMERIC, 6);
		m.setValue(12, new Date(), IsoType.TIME, 0);
		m.setValue(13, new Date(), IsoType.DATE4, 0);
		m.setValue(41, estacion, IsoType.ALPHA, 8);
		// Same field 48 layout as buildSimpleInquiryMessage, with the fixed digit string in the
		// second slot.
		String f48=estacion+"|8957123110539849804|"+usuario+"|"+version;
		m.setValue(48, f48, IsoType.LLLVAR,f48.length());
		// valor is rendered in plain digits, never in exponent form: 1500 gives "1500.0" and
		// 10000000 gives "10000000".
		String f60=BigDecimal.valueOf(valor).toPlainString()+"|"+cuentaDestino;
		m.setValue(60, f60, IsoType.LLLVAR, f60.length());
		m.setValue(64, 0 , IsoType.NUMERIC, 16);
		return m;
	}
	
	/**
	 * Field 60 is canal and cuenta joined by one pipe, and field 48 again carries the fixed second
	 * slot.
	 */
	@SneakyThrows
	public IsoMessage buildChannelMessage(String estacion, String usuario,
								 Integer canal, String cuenta,
								 int idPos, String processingCode, int messageType, String version){
		if(estacion==null){
			throw new Exception("Falta parametro estacion");
		}
		if(usuario==null){
			throw new Exception("Falta parametro usuario");
		}
		MessageFactory mf=ConfigParser.createFromClasspathConfig("configISO.xml");
		mf.setUseBinaryMessages(true);
		IsoMessage m=mf.newMessage(messageType);
		m.setBinary(true);
		mf.setUseBinaryMessages(true);
		m.setIsoHeader("00000");
		m.setValue(3, processingCode, IsoType.NUMERIC, 6);
		SimpleDateFormat formato= new SimpleDateFormat("yyyyMMddHH");
		m.setValue(7, formato.format(new Date()), IsoType.NUMERIC, 10);
		m.setValue(11, idPos, IsoType.NUMERIC, 6);
		m.setValue(12, new Date(), IsoType.TIME, 0);
		m.setValue(13, new Date(), IsoType.DATE4, 0);
		m.setValue(41, estacion, IsoType.ALPHA, 8);
		String f48=estacion+"|8957123110539849804|"+usuario+"|"+version;
		m.setValue(48, f48, IsoType.LLLVAR,f48.length());
		// Neither part is checked, so canal 4 and cuenta "C9" give "4|C9", and a null canal is
		// written as "null".
		String f60=canal+"|"+cuenta;
		m.setValue(60, f60, IsoType.LLLVAR, f60.length());
		m.setValue(64, 0 , IsoType.NUMERIC, 16);
		return m;
	}
	
	/**
	 * canal is the one argument checked before building, since it leads field 60.
	 */
	@SneakyThrows
	public IsoMessage buildChannelAmountMessage(String estacion, String usuario,
			Integer canal, double valor,
			int idPos, String processingCode, int messageType, String version) {
		if(canal==null){
			throw new Exception("Falta parametro canal");
		}
		MessageFactory mf=ConfigParser.createFromClasspathConfig("configISO.xml");
		mf.setUseBinaryMessages(true);
		IsoMessage m=mf.newMessage(messageType);
		m.setBinary(true);
		mf.setUseBinaryMessages(true);
		m.setIsoHeader("00000");
		m.setValue(3, processingCode, IsoType.NUMERIC, 6);
		SimpleDateFormat formato= new SimpleDateFormat("yyyyMMddHH");
		m.setValue(7, formato.format(new Date()), IsoType.NUMERIC, 10);
		m.setValue(11, idPos, IsoType.NUMERIC, 6);
		m.setValue(12, new Date(), IsoType.TIME, 0);
		m.setValue(13, new Date(), IsoType.DATE4, 0);
		m.setValue(41, estacion, IsoType.ALPHA, 8);
		String f48=estacion+"|8957123110539849804|"+usuario+"|"+version;
		m.setValue(48, f48, IsoType.LLLVAR,f48.length());
		// canal 3 and valor 12.5 give "3|12.5". A NaN or infinite valor makes BigDecimal.valueOf
		// throw NumberFormatException, so no message is returned.
		String campo60=canal+"|"+BigDecimal.valueOf(valor).toPlainString();
		m.setValue(60, campo60, IsoType.LLLVAR, campo60.length());
		m.setValue(64, 0, IsoType.NUMERIC, 16);
		return m;
	}
	
	/**
	 * Field 60 always has three slots: canal, vendedor or an empty slot, and the plain-text
	 * amount.
	 */
	@SneakyThrows
	public IsoMessage buildChannelAmountDetailMessage(String estacion, String usuario,
												
														Integer canal, String vendedor, 
														double valor, 
														int idPos, String processingCode, int messageType, String version){
		if(canal==null){
			throw new Exception("Falta parametro canal");
		}
		MessageFactory mf=ConfigParser.createFromClasspathConfig("configISO.xml");
		mf.setUseBinaryMessages(true);
		IsoMessage m=mf.newMessage(messageType);
		m.setBinary(true);
		mf.setUseBinaryMessages(true);
		m.setIsoHeader("00000");
		m.setValue(3, processingCode, IsoType.NUMERIC, 6);
		SimpleDateFormat formato= new SimpleDateFormat("yyyyMMddHH");
		m.setValue(7, formato.format(new Date()), IsoType.NUMERIC, 10);
		m.setValue(11, idPos, IsoType.NUMERIC, 6);
		m.setValue(12, new Date(), IsoType.TIME, 0);
		m.setValue(13, new Date(), IsoType.DATE4, 0);
		m.setValue(41, estacion, IsoType.ALPHA, 8);
		String f48=estacion+"|8957123110539849804|"+usuario+"|"+version;
		m.setValue(48, f48, IsoType.LLLVAR,f48.length());
		String f60=null;
		// A null vendedor keeps an empty middle slot so valor stays third: canal 3 and valor 12.5
		// give "3||12.5".
		if(vendedor!=null)
			f60=canal+"|"+vendedor+"|"+BigDecimal.valueOf(valor).toPlainString();
		else
			f60=canal+"||"+BigDecimal.valueOf(valor).toPlainString();
		m.setValue(60, f60, IsoType.LLLVAR, f60.length());
		m.setValue(64, 0 , IsoType.NUMERIC, 16);
		return m;
	}
	
	/**
	 * Field 60 has five pipe-separated parts: canal, canalHijo, vendedor, amount and credito. For
	 * example, canal 1, canalHijo 2, vendedor "V", valor 10.0 and credito true give
	 * "1|2|V|10.0|true".
	 */
	@SneakyThrows
	public IsoMessage buildFullChannelMessage(String estacion, String usuario, Integer canal, Integer canalHijo,
			String vendedor, double valor, boolean credito, int idPos, String processingCode, int messageType, String version){
		if(canal==null){
			throw new Exception("Falta parametro canal");
		}
		MessageFactory mf=ConfigParser.createFromClasspathConfig("configISO.xml");
		mf.setUseBinaryMessages(true);
		IsoMessage m=mf.newMessage(messageType);
		m.setBinary(true);
		mf.setUseBinaryMessages(true);
		m.setIsoHeader("00000");
		m.setValue(3, processingCode, IsoType.NUMERIC, 6);
		SimpleDateFormat formato= new SimpleDateFormat("yyyyMMddHH");
		m.setValue(7, formato.format(new Date()), IsoType.NUMERIC, 10);
		m.setValue(11, idPos, IsoType.NUMERIC, 6);
		m.setValue(12, new Date(), IsoType.TIME, 0);
		m.setValue(13, new Date(), IsoType.DATE4, 0);
		m.setValue(41, estacion, IsoType.ALPHA, 8);
		String f48=estacion+"|8957123110539849804|"+usuario+"|"+version;
		m.setValue(48, f48, IsoType.LLLVAR,f48.length());
		String f60=null;
		// credito is written as "true" or "false", and a null canalHijo or vendedor as "null".
		f60=canal+"|"+canalHijo+"|"+vendedor+"|"+BigDecimal.valueOf(valor).toPlainString()+"|"+credito;
		// As in the other builders, the LLLVAR length is the string's own length, so the composed
		// f60 must stay within 999 characters.
		m.setValue(60, f60, IsoType.LLLVAR, f60.length());
		m.setValue(64, 0, IsoType.NUMERIC, 16);
		return m;
	}
	
}
