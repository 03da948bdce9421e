/*
 * Sends ISO-mode request messages to a server over one shared connection and maps each reply into
 * a result entity. Each service operation builds one field with IsoRequestBuilder from its
 * arguments, a six-digit processing code and a size value. It wraps the field in an
 * OutgoingMessage in ISO mode, sends it, reads one IncomingMessage and then disconnects. Replies
 * are mapped in one of three ways: llenarObjetoRecargas parses labelled text lines,
 * llenarConsultar copies the lines unchanged, and the balance and plain replies are read inline.
 * Exceptions are printed rather than thrown, so callers always get an object back, holding
 * whatever was set before the failure.
 */
package torviza.co.servicios;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Vector;

import torviza.co.entidades.Autenticacion;
import torviza.co.entidades.Consultas;
import torviza.co.entidades.Respuesta;
import torviza.co.entidades.RespuestaRecargas;
import torviza.co.entidades.SaldoCupo;
import torviza.co.iso.IsoRequestBuilder;
import torviza.co.server.IncomingMessage;
import torviza.co.server.OutgoingMessage;
import torviza.co.server.ServerConnection;

public class Servicios {

	private String ip;
	private int port;
	private String version;
	
	/**
	 * The single connection used by every operation in this instance. Each operation runs send,
	 * receive and disconnect on it in that order, so the calls of one operation never overlap with
	 * those of another that follows it.
	 */
	ServerConnection deviceTalker = new ServerConnection();
	/**
	 * Builds the ISO field for each request. It can be replaced through setRecargasISO.
	 */
	IsoRequestBuilder recargasIso = new IsoRequestBuilder();

	/**
	 * Host and port are copied into the connection before the first connect. The setters further
	 * down change only the fields of this class, not the connection.
	 */
	public Servicios(String ip, int port, String version){
		this.ip=ip;
		this.port=port;
		this.version=version;
            deviceTalker.setHost(ip);
            deviceTalker.setPort(port);
            // The connection is first opened here. A failure is only printed, and the object is
            // still created. Every operation below disconnects after reading its reply, and
            // ServerConnection.sendMessage connects again for the next one.
            try {
                deviceTalker.connect();
            } catch (Exception ex) {
                ex.printStackTrace();
            }		
	}
	
	public static void main(String[] args){}
	
	/**
	 * Reads the response code from getMessageText, the station and ISO date from the reply, and
	 * the message from the additional data. The user comes from the argument, not from the reply.
	 * If an exception occurs, disconnect is not reached and the Autenticacion holds only the
	 * fields set before the failure.
	 */
	public Autenticacion logueo(String estacion, String usuario, String clave, int idPos) {
		Autenticacion autenticacion=new Autenticacion();
		OutgoingMessage bom = new OutgoingMessage();
		
		try {
			// Login uses processing code 200000 with size 2048. The builder receives both the
			// password and the POS id.
			bom.addField(recargasIso.buildNumberQueryMessage(estacion, usuario,
					clave, idPos, "200000", 2048,this.version));
			bom.setIsoMode(true);
			deviceTalker.sendMessage(bom);
			IncomingMessage bim = deviceTalker.receiveMessage();
			autenticacion.setCodigoRespuesta(bim.getMessageText());
			autenticacion.setEstacion(bim.getStation());
			autenticacion.setUsuario(usuario);
			autenticacion.setFechaIso(bim.getDatetimePos());
			autenticacion.setMensaje(bim.getAdditionalData());
			deviceTalker.disconnect();
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
		return autenticacion;

	}

			
	/**
	 * Sends a payment request with processing code 200110 and size 512. If any exception occurs
	 * while sending, receiving, parsing or disconnecting, the result is replaced by a confirmation
	 * request with the same arguments.
	 */
	public RespuestaRecargas recargas(String estacion, String usuario,
			int producto, String referencia, int valor, int idPos) {

		RespuestaRecargas recargas = new RespuestaRecargas();
		OutgoingMessage bom = new OutgoingMessage();
		
		try {

			bom.addField(recargasIso.buildPaymentMessage(estacion, usuario,
					producto, referencia, valor, idPos, "201100", 512,this.version));
			bom.setIsoMode(true);
			deviceTalker.sendMessage(bom);
			IncomingMessage bim = deviceTalker.receiveMessage();
			// Parsing runs inside the try, so a malformed reply line that makes
			// llenarObjetoRecargas throw also leads to the confirmation path below.
			recargas = llenarObjetoRecargas(bim, usuario, producto, estacion);
			deviceTalker.disconnect();
			
		}catch (Exception ex) {
			// Reconnects explicitly before retrying. If only this connect fails, the inner catch
			// prints the error and the method returns the object already held in recargas.
			try {
				deviceTalker.connect();
				recargas = confirmacionRecargas(estacion, usuario, producto,
						referencia, valor, idPos);
			} catch (Exception e) {
				e.printStackTrace();
			}
			
		}
		return recargas;

	}
	
	
	/**
	 * Same payment request as recargas, but with processing code 201200 and size 2048. It is
	 * reached from recargas after a failure, and it is also public. It swallows its own exceptions
	 * and then returns an empty RespuestaRecargas.
	 */
	public RespuestaRecargas confirmacionRecargas(String estacion, String usuario,
			int producto, String referencia, int valor, int idPos) {

		RespuestaRecargas recargas = new RespuestaRecargas();
		OutgoingMessage bom = new OutgoingMessage();

		try {

			bom.addField(recargasIso.buildPaymentMessage(estacion, usuario,
					producto, referencia, valor, idPos, "201200", 2048,this.version));
			bom.setIsoMode(true);
			deviceTalker.sendMessage(bom);
			IncomingMessage bim = deviceTalker.receiveMessage();
			recargas = llenarObjetoRecargas(bim, usuario, producto, estacion);
			deviceTalker.disconnect();
		}catch (Exception ex) {
				ex.printStackTrace();
		}
		return recargas;
	}

	/**
	 * Same payment request shape as recargas, but with processing code 202300 and size 512. The
	 * reply is parsed with the same labelled-line mapping.
	 */
	public RespuestaRecargas validarRecargas(String estacion, String usuario,
			int producto, String referencia, int valor, int idPos) {

		RespuestaRecargas recargas = new RespuestaRecargas();
		OutgoingMessage bom = new OutgoingMessage();


		try  {

			bom.addField(recargasIso.buildPaymentMessage(estacion, usuario,
					producto, referencia, valor, idPos, "202300", 512,this.version));
			bom.setIsoMode(true);
			deviceTalker.sendMessage(bom);
			IncomingMessage bim = deviceTalker.receiveMessage();
			recargas = llenarObjetoRecargas(bim, usuario, producto, estacion);
			deviceTalker.disconnect();
		} catch (Exception ex) {

				ex.printStackTrace();

		}
		return recargas;
	}	
	
	
	/**
	 * Uses the same processing code 202300 as validarRecargas, but goes through
	 * buildPaymentDetailMessage so that the celular value is also sent.
	 */
	public RespuestaRecargas consultarFacturas(String estacion, String usuario,
			int producto, String referencia, int valor, String celular,int idPos) {

		RespuestaRecargas recargas = new RespuestaRecargas();
		OutgoingMessage bom = new OutgoingMessage();
		

		try  {

			bom.addField(recargasIso.buildPaymentDetailMessage(estacion, usuario,
					producto, referencia, valor, celular, idPos, "202300", 512,this.version));
			bom.setIsoMode(true);
			deviceTalker.sendMessage(bom);
			IncomingMessage bim = deviceTalker.receiveMessage();
			recargas = llenarObjetoRecargas(bim, usuario, producto, estacion);
			deviceTalker.disconnect();
		}catch (Exception ex) {
				ex.printStackTrace();
		}
		return recargas;
	}		

	/**
	 * Fills a RespuestaRecargas from a reply. It reads the header fields first, then the item
	 * lines, but only when the code is "00", and finally the amount fields, whatever the code.
	 * Items 0, 1 and 6 are read by position. From index 7 on, each line is recognised by its first
	 * three or four characters and the value is cut after a fixed label width.
	 */
	private RespuestaRecargas llenarObjetoRecargas(IncomingMessage bim,
			String usuario, Integer producto, String estacion) {
		RespuestaRecargas recargas=new RespuestaRecargas();
		recargas.setCodigoRespuesta(bim.getMessageText());
		recargas.setUsuario(usuario);
		recargas.setEstacion(bim.getStation());
		recargas.setFechaIso(bim.getDatetimePos());

		// Any code other than "00" leaves every item-derived field unset. The header, message and
		// amount fields are still filled in.
		if (bim.getMessageText().equals("00")) {

			if(bim.getItem(0) != null){
			// The fixed offsets drop the label text at the start of each line. For example, if
			// item 0 is "ABCDName", index 4 onward gives "Name". Item 1 is cut from index 11 and
			// item 6 from index 15 and then trimmed.
			recargas.setNombreEmpresa(bim.getItem(0).substring(4,bim.getItem(0).length()));
			}
			
			if(bim.getItem(1) != null){
			recargas.setNitEmpresa(bim.getItem(1).substring(11,bim.getItem(1).length()));
			}

			if(bim.getItem(2) != null){
			recargas.setLineaAtencion(bim.getItem(3));
			}
			
			// The product code is taken from the caller's argument, not from the reply.
			recargas.setCodigoProducto(producto);
			
			if(bim.getItem(6) != null){
			recargas.setNombreProducto(bim.getItem(6).substring(15,bim.getItem(6).length()).trim());
			}
			int bandera = 0;
			// Items 0 to 6 are handled by position above, so the scan of labelled lines starts at
			// 7. An item shorter than the prefix being compared makes substring throw, and the
			// exception reaches the calling operation's catch.
			for (int indice = 7; indice < bim.getItems().size(); indice++) {
				if(bim.getItem(indice).equals(" ") || bim.getItem(indice).substring(0, 3).equals("030")
						|| bim.getItem(indice).substring(0, 3).equals("htt")
						|| bim.getItem(indice).substring(0, 3).equals("VIS")){
					// lines that carry no data are skipped
				}
				else if (bim.getItem(indice).substring(0, 3).equals("VAL")) {
					// valorTx keeps the text as sent, while valorRecaudo strips "$" and "," before
					// parsing. If the text from index 11 is " $12,500 ", valorTx becomes "$12,500"
					// and valorRecaudo becomes 12500.
					recargas.setValorTx(bim.getItem(indice).substring(11,bim.getItem(indice).length()).trim());
					String valor = bim.getItem(indice).substring(11,bim.getItem(indice).length()).replace("$", "");
					valor = valor.replace(",", "");
					recargas.setValorRecaudo(new BigDecimal(valor.trim()));
				}
				else if (bim.getItem(indice).substring(0, 3).equals("ABO")) {
					recargas.setAbonadoTx(bim.getItem(indice).substring(7,bim.getItem(indice).length()).trim());
				}
				else if (bim.getItem(indice).substring(0, 4).equals("CONV")) {
					recargas.setConvenio(bim.getItem(indice).substring(10,bim.getItem(indice).length()).trim());
				}
				else if (bim.getItem(indice).substring(0, 3).equals("CON")) {
					recargas.setAbonadoTx(bim.getItem(indice).substring(7,bim.getItem(indice).length()).trim());
				}
				else if (bim.getItem(indice).substring(0, 3).equals("DET")) {
					recargas.setDetalle(bim.getItem(indice).substring(9,bim.getItem(indice).length()).trim());
				}
				else if (bim.getItem(indice).substring(0, 3).equals("PIN")) {
					// A PIN spans two lines. The text after index 9 of this line is joined with
					// the whole next line.
					StringBuffer pin=new StringBuffer();
					
					if(bim.getItem(indice) != null){
						pin.append(bim.getItem(indice).substring(9,bim.getItem(indice).length()));
					}
					// Advancing the index here, plus the loop's own increment, skips the
					// continuation line, so it is never tested against the prefixes.
					indice += 1;
					if(bim.getItem(indice) != null){
						pin.append(bim.getItem(indice));
					}
					if(pin!=null)
					recargas.setPin(pin.toString());

				} 
				else if (bim.getItem(indice).substring(0, 3).equals("APR")) {
					recargas.setRefProveedor(bim.getItem(indice).substring(11, bim.getItem(indice).length()).trim());

				}
				else if (bim.getItem(indice).substring(0, 3).equals("CLI")) {
					recargas.setNombreCliente(bim.getItem(indice).substring(5,bim.getItem(indice).length()).trim());
				}
				
				else if (bim.getItem(indice).substring(0, 3).equals("COS")) {
					recargas.setCosto(bim.getItem(indice).substring(11, bim.getItem(indice).length()).trim());
				}

				else if (bim.getItem(indice).substring(0, 3).equals("REF")) {
					recargas.setRefProveedor(bim.getItem(indice).substring(5,bim.getItem(indice).length()).trim());
				}
				else if (bim.getItem(indice).substring(0, 3).equals("DES")) {
					recargas.setDescripcion(bim.getItem(indice).substring(5,bim.getItem(indice).length()).trim());
				}
				else if (bim.getItem(indice).substring(0, 3).equals("Fec")) {
					// The date text after index 11 is stored. The bandera flag then stops the
					// fallback branch below from overwriting the date with later unlabelled lines.
					recargas.setFechaTx(bim.getItem(indice).substring(11,
							bim.getItem(indice).length()).trim());
					bandera = 1;
				}
				else if (bim.getItem(indice).substring(0, 3).equals("ID ")) {
					recargas.setIdCliente(bim.getItem(indice).substring(8,
							bim.getItem(indice).length()).trim());
				}
				else if (bim.getItem(indice).substring(0, 3).equals("INS")) {
					recargas.setInstructivo(bim.getItem(indice).substring(6,
							bim.getItem(indice).length()).trim());
				}
				else if (bim.getItem(indice).substring(0, 3).equals("Nro")) {
					recargas.setNroFactura(bim.getItem(indice).substring(8,
							bim.getItem(indice).length()).trim());
				}
				else {
					// Until a "Fec" line has been seen, any unlabelled line of at least 10
					// characters is taken as the date. The last such line wins, unless a "Fec"
					// line comes after it.
					if (bim.getItem(indice).length() >= 10 && bandera==0) {
						recargas.setFechaTx(bim.getItem(indice));
					}
				}
			
			}
		
		}
		// The six amount fields are copied for every reply, including rejected ones.
		if (bim.getAdditionalData() != null)
			recargas.setMensaje(bim.getAdditionalData());
		recargas.setSaldo(bim.getAmount());
		recargas.setComision(bim.getBillingAmount());
		recargas.setComisionPromotor(bim.getSurchargeAmount());
		recargas.setCupo(bim.getSettlementAmount());
		recargas.setValorCredito(bim.getFeeAmount());
		recargas.setValorDisponible(bim.getExtraAmount());
		
		return recargas;
		
	}

	/**
	 * Plain query with processing code 201900 and size 1536. The reply lines are copied unchanged
	 * by llenarConsultar.
	 */
	public Consultas ultimasTransacciones(String estacion, String usuario, int idPos) {
		Consultas ultimasTransacciones= new Consultas();
		OutgoingMessage bom = new OutgoingMessage();
		
		try{
			
			bom.addField(recargasIso.buildSimpleMessage(estacion, usuario, idPos, "201900",	1536,this.version));
			bom.setIsoMode(true);
			deviceTalker.sendMessage(bom);
			IncomingMessage bim = deviceTalker.receiveMessage();
			ultimasTransacciones=llenarConsultar(bim, estacion, usuario);
			deviceTalker.disconnect();
		
		}catch(Exception ex){
				ex.printStackTrace();
		}

		
		return ultimasTransacciones;
	}
	
	
	/**
	 * Both dates are formatted as yyyyMMdd, which has no separators, and sent as a range with
	 * processing code 201400. The list of lines returned comes from llenarConsultar.
	 */
	public Consultas reporteVentas(String estacion, String usuario, Date fechaInicio, Date fechaFin,
			int idPos) {
		Consultas ventas= new Consultas();
		OutgoingMessage bom = new OutgoingMessage();
		
		try{
			SimpleDateFormat formato=new SimpleDateFormat("yyyyMMdd");
			String fechaInicial=formato.format(fechaInicio);
			String fechaFinal=formato.format(fechaFin);
			
			bom.addField(recargasIso.buildDateRangeMessage(estacion, usuario, fechaInicial, fechaFinal, idPos, "201400",	1536,this.version));
			bom.setIsoMode(true);
			deviceTalker.sendMessage(bom);
			IncomingMessage bim = deviceTalker.receiveMessage();
			ventas=llenarConsultar(bim, estacion, usuario);
			deviceTalker.disconnect();
		
		}catch(Exception ex){
				ex.printStackTrace();
		}

		
		return ventas;
	}
	
	
	/**
	 * Plain query with processing code 202200. The reply is mapped the same way as
	 * ultimasTransacciones.
	 */
	public Consultas mensajesPromocionales(String estacion, String usuario, int idPos) {
		Consultas mensajes= new Consultas();
		OutgoingMessage bom = new OutgoingMessage();
		
		try{
			
			bom.addField(recargasIso.buildSimpleMessage(estacion, usuario, idPos, "202200",	1536,this.version));
			bom.setIsoMode(true);
			deviceTalker.sendMessage(bom);
			IncomingMessage bim = deviceTalker.receiveMessage();
			mensajes=llenarConsultar(bim, estacion, usuario);
			deviceTalker.disconnect();
		
		}catch(Exception ex){
				ex.printStackTrace();
		}

		
		return mensajes;
	}	
	
	/**
	 * Sends the celular value in the reference slot of buildReferenceQueryMessage, with processing
	 * code 202400.
	 */
	public Consultas consultaUltimasVentaReferencia(String estacion, String usuario, String celular, int idPos) {
		Consultas consultas=new Consultas();
		OutgoingMessage bom = new OutgoingMessage();
		
		try{
			
			bom.addField(recargasIso.buildReferenceQueryMessage(estacion, usuario, celular, idPos, "202400",	1536,this.version));
			bom.setIsoMode(true);
			deviceTalker.sendMessage(bom);
			IncomingMessage bim = deviceTalker.receiveMessage();
			consultas=llenarConsultar(bim, estacion, usuario);
			deviceTalker.disconnect();
		
		}catch(Exception ex){
				ex.printStackTrace();
		}

		
		return consultas;
	}	
	
	
	/**
	 * Same message shape as consultaUltimasVentaReferencia, but it sends a reference with
	 * processing code 202700.
	 */
	public Consultas consultaVentaReferencia(String estacion, String usuario, String referencia, int idPos) {
		
		Consultas consultas = new Consultas();
		OutgoingMessage bom = new OutgoingMessage();
		
		try{
			
			bom.addField(recargasIso.buildReferenceQueryMessage(estacion, usuario, referencia, idPos, "202700",	1536,this.version));
			bom.setIsoMode(true);
			deviceTalker.sendMessage(bom);
			IncomingMessage bim = deviceTalker.receiveMessage();
			consultas=llenarConsultar(bim, estacion, usuario);
			deviceTalker.disconnect();
		
		}catch(Exception ex){
				ex.printStackTrace();
		}		
		
		return consultas;
		
		
	}

	/**
	 * Balance query with processing code 201300. On code "00", up to six item lines are cut at
	 * fixed label widths and parsed as long values. A parse failure part way through leaves the
	 * later fields unset, and disconnect is skipped.
	 */
	public SaldoCupo consultaSaldoCupo(String estacion, String usuario, int idPos) {
		SaldoCupo saldoCupo = new SaldoCupo();
		OutgoingMessage bom = new OutgoingMessage();
		
		try {			
			bom.addField(recargasIso.buildSimpleMessage(estacion, usuario,
					idPos, "201300", 1536,this.version)); 
			bom.setIsoMode(true); deviceTalker.sendMessage(bom); IncomingMessage bim =
					deviceTalker.receiveMessage();
			saldoCupo.setCodigoRespuesta(bim.getMessageText());
			saldoCupo.setEstacion(bim.getStation());
			saldoCupo.setUsuario(usuario);
			saldoCupo.setFechaIso(bim.getDatetimePos());
			saldoCupo.setMensaje(bim.getAdditionalData());
			
			if(bim.getMessageText().equals("00") && bim.getItem(0) != null){
				// Only this first value has its fractional part removed. For "15000.75",
				// indexOf(".") is 5, so the substring "15000" is parsed to 15000. Without a dot,
				// the whole text is parsed.
				String valor=bim.getItem(0).substring(11, bim.getItem(0).length()); 
				if(valor.indexOf(".")<0){
					saldoCupo.setValorSaldo(Long.parseLong(valor));
				}
				else{
					saldoCupo.setValorSaldo(Long.parseLong(valor.substring(0,valor.indexOf("."))));
				}
				// Items 1 to 5 are parsed whole, so a decimal point or a space left after the
				// label width makes Long.parseLong throw.
				if(bim.getItem(1) != null)
					saldoCupo.setValorCupo(Long.parseLong(bim.getItem(1).substring(10, bim.getItem(1).length())));
				if(bim.getItem(2) != null)
					saldoCupo.setValorComision(Long.parseLong(bim.getItem(2).substring(6, bim.getItem(2).length())));
				if(bim.getItem(3) != null)
					saldoCupo.setValorDisponible(Long.parseLong(bim.getItem(3).substring(7, bim.getItem(3).length())));
				if(bim.getItem(4) != null)
					saldoCupo.setValorCredito(Long.parseLong(bim.getItem(4).substring(8, bim.getItem(4).length())));
				if(bim.getItem(5) != null)
					saldoCupo.setValorPromotor(Long.parseLong(bim.getItem(5).substring(6, bim.getItem(5).length())));
			}	
			deviceTalker.disconnect();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		

		return saldoCupo;
	}	
	
	/**
	 * Sends a deposit report with processing code 202600 and size 2048. Only the response code,
	 * station, date and message are read from the reply.
	 */
	public Respuesta reportarConsignacion(String estacion, String usuario, Integer canal, String vendedor,
			String banco, String transaccion, double valor, String tipoDeposito, String cuentaOrigen, String sucursal,
			String fechaPago,
			String observaciones, int idPos, String idCiudad, String hora) {
		Respuesta respuesta = new Respuesta();
		OutgoingMessage bom = new OutgoingMessage();
		
		// The amount goes out as a whole number rounded down. 1234.99 becomes 1234, and -2.5
		// becomes -3. By Java's cast rules, values above Integer.MAX_VALUE become
		// Integer.MAX_VALUE.
		int valorEntero = (int) Math.floor(valor);
		
		try {
			bom.addField(recargasIso.buildDetailedMessage(estacion, usuario,
					canal, vendedor, banco, transaccion, valorEntero, tipoDeposito, cuentaOrigen, sucursal, fechaPago, observaciones, idPos,
					"202600", 2048,this.version, idCiudad, hora));
			bom.setIsoMode(true);
			deviceTalker.sendMessage(bom);
			IncomingMessage bim = deviceTalker.receiveMessage();
			respuesta.setCodigoRespuesta(bim.getMessageText());
			respuesta.setEstacion(bim.getStation());
			respuesta.setUsuario(usuario);
			respuesta.setFechaIso(bim.getDatetimePos());
			respuesta.setMensaje(bim.getAdditionalData());
			deviceTalker.disconnect();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return respuesta;

	}
	
	/**
	 * Unlike llenarObjetoRecargas, this method keeps every reply line unparsed. Registros are set
	 * only when the code is "00", and the message only when additional data is present.
	 */
	public Consultas llenarConsultar(IncomingMessage bim,
			String estacion, String usuario) {
		Consultas consultas=new Consultas();
		
		consultas.setCodigoRespuesta(bim.getMessageText());
		consultas.setUsuario(usuario);
		// The station comes from the caller's argument, not from the reply.
		consultas.setEstacion(estacion);
		consultas.setFechaIso(bim.getDatetimePos());
		if (bim.getMessageText().equals("00")) {
			// Lines are added in reply order, starting at index 0.
			Vector temp = new Vector();
			for (int indice = 0; indice < bim.getItems().size(); indice++) {
				temp.add(bim.getItem(indice));

			}
			consultas.setRegistros(temp);
		}
		if (bim.getAdditionalData() != null)
			consultas.setMensaje(bim.getAdditionalData());
		return consultas;
	}

	/**
	 * Sends the new password in the reference slot of buildReferenceQueryMessage, with processing
	 * code 200300 and size 2048. The user is the creador argument.
	 */
	public Consultas cambioCalve(String estacion, String creador,
			String claveNueva, int idPos) {
		Consultas consultas = new Consultas();

		OutgoingMessage bom = new OutgoingMessage();
		
		try {

			bom.addField(recargasIso.buildReferenceQueryMessage(estacion, creador,
					claveNueva, idPos, "200300", 2048,this.version));
			bom.setIsoMode(true);
			deviceTalker.sendMessage(bom);
			IncomingMessage bim = deviceTalker.receiveMessage();
			consultas = llenarConsultar(bim, estacion, creador);
			deviceTalker.disconnect();
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return consultas;

	}

	/**
	 * Transfer request with processing code 202800. The reply is parsed with the same six
	 * fixed-width balance lines as consultaSaldoCupo.
	 */
	public SaldoCupo transferirComisionSaldoVendedor(String estacion,
			String creador, double valor, String cuentaDestino, int idPos) {
		SaldoCupo saldoCupo = new SaldoCupo();

		OutgoingMessage bom = new OutgoingMessage();
		
		try {

			// The double amount is passed as given, unlike reportarConsignacion, which rounds it
			// down to an int first.
			bom.addField(recargasIso.buildAmountMessage(estacion, creador, valor, 
					cuentaDestino, idPos, "202800", 1536, this.version));
			bom.setIsoMode(true);
			deviceTalker.sendMessage(bom);
			IncomingMessage bim = deviceTalker.receiveMessage();

			saldoCupo.setCodigoRespuesta(bim.getMessageText());
			saldoCupo.setEstacion(bim.getStation());
			saldoCupo.setUsuario(creador);
			saldoCupo.setFechaIso(bim.getDatetimePos());
			saldoCupo.setMensaje(bim.getAdditionalData());

			if (bim.getMessageText().equals("00") && bim.getItem(0) != null) {
				String valor1 = bim.getItem(0).substring(11, bim.getItem(0).length());
				if(valor1.indexOf(".")<0){
					saldoCupo.setValorSaldo(Long.parseLong(valor1));
				}
				else{
					saldoCupo.setValorSaldo(Long.parseLong(valor1.substring(0,valor1.indexOf("."))));
				}
				
				if (bim.getItem(1) != null)
					saldoCupo.setValorCupo(Long.parseLong(bim.getItem(1).substring(10, bim.getItem(1).length())));
				if (bim.getItem(2) != null)
					saldoCupo.setValorComision(Long.parseLong(bim.getItem(2).substring(6, bim.getItem(2).length())));
				if (bim.getItem(3) != null)
					saldoCupo.setValorDisponible(Long.parseLong(bim.getItem(3).substring(7, bim.getItem(3).length())));
				if (bim.getItem(4) != null)
					saldoCupo.setValorCredito(Long.parseLong(bim.getItem(4).substring(8, bim.getItem(4).length())));
				if (bim.getItem(5) != null)
					saldoCupo.setValorPromotor(Long.parseLong(bim.getItem(5).substring(6, bim.getItem(5).length())));
			}
			deviceTalker.disconnect();
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return saldoCupo;
	}

	/**
	 * Bill lookup with processing code 203000. Besides the header fields, it returns the reply's
	 * collections object as is.
	 */
	public Respuesta consultarFacturasAbonado(String estacion, String usuario,
			Integer idProducto, String abonado, int idPos) {
		Respuesta respuesta=new Respuesta();
		
		OutgoingMessage bom = new OutgoingMessage();
		
		try{
			bom.addField(recargasIso.buildChannelMessage(estacion, usuario, idProducto, abonado, idPos,
					"203000", 1536,this.version));
			bom.setIsoMode(true);
			deviceTalker.sendMessage(bom);
			IncomingMessage bim=deviceTalker.receiveMessage();

			respuesta.setCodigoRespuesta(bim.getMessageText());
			respuesta.setEstacion(bim.getStation());
			respuesta.setUsuario(usuario);
			respuesta.setFechaIso(bim.getDatetimePos());
			respuesta.setMensaje(bim.getAdditionalData());
			respuesta.setSerRecaudosDto(bim.getCollections());
			deviceTalker.disconnect();

		}catch(Exception ex){
			ex.printStackTrace();
		}

		
		return respuesta;
	}

	/**
	 * Plain inquiry with processing code 203100, built with buildSimpleInquiryMessage. The reply
	 * lines are copied unchanged.
	 */
	public Consultas consultarTarjetasRecacudo(String estacion,
			String usuario, int idPos) {
		
		Consultas consultas=new Consultas();
		OutgoingMessage bom = new OutgoingMessage();
		
		try{
		
			bom.addField(recargasIso.buildSimpleInquiryMessage(estacion, usuario, idPos,"203100",1536,this.version));
			bom.setIsoMode(true);
			deviceTalker.sendMessage(bom);
			IncomingMessage bim = deviceTalker.receiveMessage();
			
			consultas=llenarConsultar(bim, estacion, usuario);
			deviceTalker.disconnect();

		}catch(Exception ex){
			ex.printStackTrace();
		}
		
		return consultas;
		
	}

	/**
	 * Sends a channel id and an amount with processing code 203400 and size 2048. The reply lines
	 * are copied unchanged.
	 */
	public Consultas trasnferirSaldoDistribuidor(String estacion,
			String usuario, Integer idCanal, double valor, int idPos) {
		
		Consultas consultas= new Consultas();
		OutgoingMessage bom=new OutgoingMessage();
		
		try {
			
			bom.addField(recargasIso.buildChannelAmountMessage(estacion, usuario, idCanal, 
					valor, idPos, "203400", 2048, this.version));
			bom.setIsoMode(true);
			deviceTalker.sendMessage(bom);
			IncomingMessage bim = deviceTalker.receiveMessage();
			
			consultas=llenarConsultar(bim, estacion, usuario);
			deviceTalker.disconnect();

		} catch (Exception ex) {
			ex.printStackTrace();
		}

		
		return consultas;
	}

	/**
	 * Sends a channel, a seller and an amount with processing code 203500. The reply is mapped by
	 * llenarConsultar.
	 */
	public Consultas recaudos(String estacion, String usuario, Integer canal,
			String vendedor, double valor, int idPos) {

		Consultas consultas=new Consultas();
		OutgoingMessage bom=new OutgoingMessage();
		
		try {
			
			bom.addField(recargasIso.buildChannelAmountDetailMessage(estacion, usuario, canal, vendedor, 
					 valor, idPos, "203500", 2048,this.version));
			bom.setIsoMode(true);
			deviceTalker.sendMessage(bom);
			IncomingMessage bim = deviceTalker.receiveMessage();
			
			consultas=llenarConsultar(bim, estacion, usuario);
			deviceTalker.disconnect();

		} catch (Exception ex) {
			ex.printStackTrace();
		}

		
		return consultas;
	
		
	}

	/**
	 * Sends parent and child channel ids, the seller, the amount and the credito flag with
	 * processing code 203600.
	 */
	public Consultas asignarSaldos(String estacion, String usuario,
			Integer idCanal, Integer idCanalHijo, String vendedor, double valor, boolean credito, int idPos) {
		
		Consultas consultas = new Consultas();
		OutgoingMessage bom=new OutgoingMessage();
		
		try {
			
			bom.addField(recargasIso.buildFullChannelMessage(estacion, usuario, idCanal, idCanalHijo, vendedor,
					valor, credito, idPos, "203600", 2048,this.version));
			bom.setIsoMode(true);
			deviceTalker.sendMessage(bom);
			IncomingMessage bim = deviceTalker.receiveMessage();
			
			consultas=llenarConsultar(bim, estacion, usuario);
			deviceTalker.disconnect();

		} catch (Exception ex) {
			ex.printStackTrace();
		}

		
		return consultas;
		
	}
	
	
	

	/**
	 * Replaces the shared connection. The new one does not get this object's ip or port, so it
	 * must come already set up.
	 */
	public void setDeviceTalker(ServerConnection deviceTalker) {
		this.deviceTalker = deviceTalker;
	}

	public void setRecargasISO(IsoRequestBuilder recargasISO) {
		this.recargasIso = recargasISO;
	}

	public String getIp() {
		return ip;
	}

	/**
	 * Updates only this field. The connection keeps the host set in the constructor.
	 */
	public void setIp(String ip) {
		this.ip = ip;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public String getVersion() {
		return version;
	}

	/**
	 * Read when each request is built, so a new value applies from the next operation on.
	 */
	public void setVersion(String version) {
		this.version = version;
	}

}
