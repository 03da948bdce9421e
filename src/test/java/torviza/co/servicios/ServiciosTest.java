/*
 * Runs each Servicios operation against a ServidorIsoStub on a loopback port, mostly with a new
 * Servicios per call, and checks the entities returned. Each test uses its own station codes, and
 * the assertions expect every station not used before to start at SALDO. Two tests put a delaying
 * relay or a reset connection between client and stub, to cover a reply that arrives in pieces and
 * a recharge retried as a confirmation. One test points clients at a port with nothing listening.
 */
package torviza.co.servicios;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import torviza.co.entidades.Consultas;
import torviza.co.entidades.Respuesta;
import torviza.co.entidades.RespuestaRecargas;
import torviza.co.entidades.SaldoCupo;
import torviza.co.entidades.SerRecaudosDto;
import torviza.co.stubs.ServidorIsoStub;

/** Every operation through the real client against the stand-in server, a Servicios per call. */
class ServiciosTest {

    private static final long SALDO = ServidorIsoStub.SALDO_INICIAL;
    private static ServidorIsoStub stub;
    private static int port;

    @BeforeAll
    static void arrancar() throws Exception {
        stub = arrancar(0);
        port = stub.puerto();
    }

    /**
     * Port 0 picks any free port. A given port lets recargaFallidaSeReenviaComoConfirmacion start
     * a server on the port its client already targets.
     */
    static ServidorIsoStub arrancar(int puerto) throws Exception {
        ServidorIsoStub s = new ServidorIsoStub(new ServerSocket(puerto, 50, InetAddress.getLoopbackAddress()), "1234");
        s.start();
        return s;
    }

    @AfterAll
    static void parar() throws Exception {
        stub.close();
    }

    /**
     * A new client for each call, so one call's connection state cannot affect the next.
     */
    private static Servicios s() {
        return new Servicios("127.0.0.1", port, "v1");
    }

    @Test
    void logueoYCambioDeClave() {
        // After cambioCalve sets 4321, the old key 1234 gets code 55 and 4321 logs in.
        assertEquals("00", s().logueo("E1", "u1", "1234", 1).getCodigoRespuesta());
        assertEquals("Clave incorrecta", s().logueo("E1", "u1", "0000", 1).getMensaje());
        assertEquals("00", s().cambioCalve("E1", "u1", "4321", 2).getCodigoRespuesta());
        assertEquals("55", s().logueo("E1", "u1", "1234", 3).getCodigoRespuesta());
        assertEquals("E1", s().logueo("E1", "u1", "4321", 3).getEstacion().trim());
    }

    @Test
    void recargaCobraYLlenaElRecibo() {
        RespuestaRecargas r = s().recargas("E2", "u2", 112, "3001234567", 20000, 7);
        assertEquals("00", r.getCodigoRespuesta());
        assertEquals("Recargas de prueba", r.getNombreEmpresa());
        assertEquals("900123456-7", r.getNitEmpresa());
        assertEquals("6015550100", r.getLineaAtencion());
        assertEquals("Producto 112", r.getNombreProducto());
        // The value is printed as currency with grouping, and the recaudo as a two-decimal
        // BigDecimal.
        assertEquals("$20,000.00", r.getValorTx());
        assertEquals(new BigDecimal("20000.00"), r.getValorRecaudo());
        assertEquals("3001234567", r.getAbonadoTx());
        assertEquals("Recarga producto 112 a 3001234567", r.getDescripcion());
        assertTrue(r.getRefProveedor().matches("R\\d{6}"));
        assertTrue(r.getFechaTx().startsWith(new SimpleDateFormat("yyyy-MM-dd").format(new Date())));
        assertEquals(SALDO - 20000, r.getSaldo());
        // Commission 600 and promotor 200 are 3% and 1% of 20000, the same ratios
        // saldoCupoYTransferenciaDeComision expects for 100000.
        assertEquals(600, r.getComision());
        assertEquals(200, r.getComisionPromotor());
    }

    @Test
    void codigoDistintoDe00DejaElReciboSinLlenar() {
        // One more than the whole balance is refused with 51: the receipt fields stay null and the
        // balance is unchanged.
        RespuestaRecargas r = s().recargas("E3", "u3", 112, "300", (int) SALDO + 1, 1);
        assertEquals("51", r.getCodigoRespuesta());
        assertNull(r.getNombreEmpresa());
        assertNull(r.getValorTx());
        assertEquals(SALDO, r.getSaldo());
        assertEquals("Saldo insuficiente: " + SALDO, r.getMensaje());
    }

    /**
     * Binds a socket and closes it at once to learn a port that was free; nothing listens there
     * unless a test binds it again.
     */
    private static int puertoLibre() throws Exception {
        try (ServerSocket probe = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            return probe.getLocalPort();
        }
    }

    @Test
    void unaInstanciaSirveVariasOperaciones() {
        // One instance carries out a login, a balance query and a recharge in order, and the
        // balance drops by the 1000 charged.
        Servicios una = s();
        assertEquals("00", una.logueo("E12", "u12", "1234", 1).getCodigoRespuesta());
        assertEquals(SALDO, una.consultaSaldoCupo("E12", "u12", 2).getValorSaldo());
        assertEquals(SALDO - 1000, una.recargas("E12", "u12", 112, "300", 1000, 3).getSaldo());
    }

    @Test
    void respuestaQueLlegaEnDosPartes() throws Exception {
        ServerSocket relevo = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        // The relay forwards one request, reads the stub's whole reply until the stub closes, then
        // sends 20 bytes, waits 200 ms and sends the rest. The client must keep reading until the
        // full reply is in.
        new Thread(() -> {
            try (Socket cliente = relevo.accept(); Socket servidor = new Socket(InetAddress.getLoopbackAddress(), port)) {
                DataInputStream in = new DataInputStream(cliente.getInputStream());
                byte[] pedido = new byte[in.readUnsignedShort() + 2];
                in.readFully(pedido, 2, pedido.length - 2);
                // The two length bytes are written back from the array size: a 100-byte body gives
                // an array of 102 and the bytes 0 and 100.
                pedido[0] = (byte) ((pedido.length - 2) / 256);
                pedido[1] = (byte) ((pedido.length - 2) % 256);
                servidor.getOutputStream().write(pedido);
                byte[] respuesta = servidor.getInputStream().readAllBytes();
                OutputStream out = cliente.getOutputStream();
                out.write(respuesta, 0, 20);
                out.flush();
                Thread.sleep(200);
                out.write(respuesta, 20, respuesta.length - 20);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }).start();
        try (relevo) {
            assertEquals(SALDO, new Servicios("127.0.0.1", relevo.getLocalPort(), "v1").consultaSaldoCupo("E13", "u13", 1).getValorSaldo());
        }
    }

    @Test
    void recargaFallidaSeReenviaComoConfirmacion() throws Exception {
        int libre = puertoLibre();
        ServerSocket caido = new ServerSocket(libre, 50, InetAddress.getLoopbackAddress());
        // caido.accept returns the connection this Servicios opens when it is created. SO_LINGER 0
        // makes close send a reset, and a new stub then binds the same port.
        Servicios sinConexion = new Servicios("127.0.0.1", libre, "v1");
        Socket cortada = caido.accept();
        cortada.setSoLinger(true, 0);
        cortada.close();
        caido.close();
        ServidorIsoStub otro = arrancar(libre);
        try {
            RespuestaRecargas r = sinConexion.recargas("E4", "u4", 112, "300", 5000, 9);
            // The recharge still ends with 00 and charges 5000 once.
            assertEquals("00", r.getCodigoRespuesta());
            assertEquals(SALDO - 5000, r.getSaldo());
            // confirmacionRecargas with the same data must return the same provider reference and
            // the same balance, with no second charge.
            RespuestaRecargas otraVez = new Servicios("127.0.0.1", libre, "v1").confirmacionRecargas("E4", "u4", 112, "300", 5000, 9);
            assertEquals(r.getRefProveedor(), otraVez.getRefProveedor());
            assertEquals(SALDO - 5000, otraVez.getSaldo());
        } finally {
            otro.close();
        }
    }

    @Test
    void validarYConsultarFacturasNoCobran() {
        // Validation and invoice lookup leave the balance at SALDO, and validation gives the
        // reference VALIDACION.
        RespuestaRecargas v = s().validarRecargas("E5", "u5", 115, "3005550000", 8000, 1);
        assertEquals("00", v.getCodigoRespuesta());
        assertEquals("Producto 115", v.getNombreProducto());
        assertEquals("VALIDACION", v.getRefProveedor());
        assertEquals(SALDO, v.getSaldo());
        RespuestaRecargas f = s().consultarFacturas("E5", "u5", 115, "REF9", 8000, "3109998877", 2);
        assertEquals("3109998877", f.getAbonadoTx());
        assertEquals(SALDO, f.getSaldo());
    }

    @Test
    void consultasListanLasVentasServidas() {
        String ref = s().recargas("E6", "u6", 112, "3001112233", 10000, 1).getRefProveedor();
        // The one sale is listed, and its record starts with the reference returned by the
        // recharge.
        Consultas ultimas = s().ultimasTransacciones("E6", "u6", 2);
        assertEquals(1, ultimas.getRegistros().size());
        assertTrue(ultimas.getRegistros().get(0).toString().startsWith(ref));
        Consultas reporte = s().reporteVentas("E6", "u6", new Date(), new Date(), 3);
        // The report's second record totals 1 sale of 10000.
        assertEquals("TOTAL 1 10000", reporte.getRegistros().get(1));
        // Lookups by phone number and by reference return the same records as
        // ultimasTransacciones.
        assertEquals(ultimas.getRegistros(), s().consultaUltimasVentaReferencia("E6", "u6", "3001112233", 4).getRegistros());
        assertEquals(ultimas.getRegistros(), s().consultaVentaReferencia("E6", "u6", ref, 5).getRegistros());
        // An unknown reference gets 25 and null records.
        Consultas ninguna = s().consultaVentaReferencia("E6", "u6", "R999999", 6);
        assertEquals("25", ninguna.getCodigoRespuesta());
        assertNull(ninguna.getRegistros());
        assertEquals("Estacion E6: 1 ventas en esta sesion", s().mensajesPromocionales("E6", "u6", 7).getRegistros().get(0));
    }

    @Test
    void saldoCupoYTransferenciaDeComision() {
        s().recargas("E7", "u7", 112, "300", 100000, 1);
        SaldoCupo saldo = s().consultaSaldoCupo("E7", "u7", 2);
        // The order follows valores: balance, quota, commission, available, credit and promotor. A
        // 100000 recharge earns 3000 commission and 1000 promotor.
        assertEquals(Arrays.asList(SALDO - 100000, 0L, 3000L, SALDO - 100000, 0L, 1000L), valores(saldo));
        // Moving 2000 of the 3000 commission leaves 1000. Asking for 5000 more gets 51, and E7b's
        // balance rises by exactly 2000.
        SaldoCupo transferida = s().transferirComisionSaldoVendedor("E7", "u7", 2000.0, "E7b", 3);
        assertEquals(1000, transferida.getValorComision());
        assertEquals("51", s().transferirComisionSaldoVendedor("E7", "u7", 5000.0, "E7b", 4).getCodigoRespuesta());
        assertEquals(SALDO + 2000, s().consultaSaldoCupo("E7b", "u7", 5).getValorSaldo());
    }

    private static List<Long> valores(SaldoCupo s) {
        return Arrays.asList(s.getValorSaldo(), s.getValorCupo(), s.getValorComision(), s.getValorDisponible(),
                s.getValorCredito(), s.getValorPromotor());
    }

    @Test
    void consignacionSubeElSaldoUnaVez() {
        Respuesta r = s().reportarConsignacion("E8", "u8", 1, "V1", "BANCO1", "TX1", 50000.75, "EF", "C1", "S1",
                "20261217", "obs", 1, "11001", "10:00");
        assertEquals("00", r.getCodigoRespuesta());
        // 50000.75 raises the balance by 50000, so the cents are dropped.
        assertEquals(SALDO + 50000, s().consultaSaldoCupo("E8", "u8", 2).getValorSaldo());
        // Reporting the same transaction TX1 a second time gets 94.
        assertEquals("94", s().reportarConsignacion("E8", "u8", 1, "V1", "BANCO1", "TX1", 50000.75, "EF", "C1", "S1",
                "20261217", "obs", 3, "11001", "10:00").getCodigoRespuesta());
    }

    @Test
    void recaudosFacturasYTarjetas() {
        Consultas pago = s().recaudos("E9", "u9", 5, "FAC-1", 30000.0, 1);
        assertEquals("00", pago.getCodigoRespuesta());
        List<?> facturas = s().consultarFacturasAbonado("E9", "u9", 5, "FAC-1", 2).getSerRecaudosDto();
        assertEquals(1, facturas.size());
        SerRecaudosDto f = (SerRecaudosDto) facturas.get(0);
        // The payment's first record is REF: plus the invoice number stored for it.
        assertEquals("REF: " + f.getNumeroFactura(), pago.getRegistros().get(0));
        assertEquals(Arrays.asList(5, "FAC-1", new BigDecimal("30000"), 1),
                Arrays.asList(f.getIdProducto(), f.getCedulaCliente(), f.getValor(), f.getEstado()));
        // A different document gets 25 and an empty list rather than null.
        Respuesta otra = s().consultarFacturasAbonado("E9", "u9", 5, "FAC-2", 3);
        assertEquals("25", otra.getCodigoRespuesta());
        assertTrue(otra.getSerRecaudosDto().isEmpty());
        assertEquals(Arrays.asList("CONVENIO 5"), s().consultarTarjetasRecacudo("E9", "u9", 4).getRegistros());
    }

    @Test
    void transferenciasYAsignacionesMuevenSaldo() {
        // Each call reports the source balance after it: 100000 and then 50000 leave SALDO -
        // 150000.
        assertEquals("SALDO " + (SALDO - 100000), s().trasnferirSaldoDistribuidor("E10", "u10", 77, 100000.0, 1).getRegistros().get(0));
        assertEquals("SALDO " + (SALDO - 150000), s().asignarSaldos("E10", "u10", 1, 2, "E10h", 50000.0, false, 2).getRegistros().get(0));
        // With the flag true, the destination line shows E10h's balance still at SALDO + 50000
        // from the earlier assignment and a quota of 40000, so the 40000 went to quota.
        assertEquals("DESTINO E10h SALDO " + (SALDO + 50000) + " CUPO 40000",
                s().asignarSaldos("E10", "u10", 1, 2, "E10h", 40000.0, true, 3).getRegistros().get(1));
        // Assigning the whole SALDO when only SALDO - 150000 remains gets 51.
        assertEquals("51", s().asignarSaldos("E10", "u10", 1, 2, "E10h", SALDO, false, 4).getCodigoRespuesta());
    }

    @Test
    void sinServidorDevuelveEntidadesVacias() throws Exception {
        int libre = puertoLibre();
        // With nothing listening, both calls return entities with a null code instead of throwing.
        assertNull(new Servicios("127.0.0.1", libre, "v1").consultaSaldoCupo("E11", "u11", 1).getCodigoRespuesta());
        assertNull(new Servicios("127.0.0.1", libre, "v1").recargas("E11", "u11", 112, "300", 1000, 1).getCodigoRespuesta());
    }
}
