/*
 * Stand-in for the ISO 8583 recharge and payment server, which can't be had here. It is not that
 * server: a small loopback server for local runs and tests that keeps, for this run only, a
 * balance per station and the sales it has served, and answers each request from them.
 *
 * One exchange per connection. A frame whose body starts with the gzip mark comes from Servicios
 * (2-byte length, gzip, 3DES with the key of the setting recargas.clave, binary ISO 8583 behind 5
 * zero header bytes) and is answered in the same framing; any other frame is a plain ISO 0200 of
 * the window's load run and is answered with a text.
 *
 * Start: ServidorIsoStub PORT [PASSWORD]
 */
package torviza.co.stubs;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import com.solab.iso8583.IsoMessage;
import com.solab.iso8583.IsoType;
import com.solab.iso8583.MessageFactory;
import com.solab.iso8583.parse.ConfigParser;

import torviza.co.server.IncomingMessage;
import torviza.co.utils.CipherUtils;
import torviza.co.utils.HexUtils;

public class ServidorIsoStub extends Thread {

    public static final long SALDO_INICIAL = 1000000;
    private static final int LISTA_MAXIMA = 10;

    private static final class Cuenta {
        long saldo = SALDO_INICIAL, cupo, comision, credito, promo;
    }

    private static final class Venta {
        final String codigo, estacion, usuario, producto, referencia, idPos;
        final long valor;
        String fecha, ref;

        Venta(String codigo, String estacion, String usuario, String producto, String referencia, long valor, String idPos) {
            this.codigo = codigo;
            this.estacion = estacion;
            this.usuario = usuario;
            this.producto = producto;
            this.referencia = referencia;
            this.valor = valor;
            this.idPos = idPos;
        }

        String linea() {
            return ref + " " + fecha + " " + producto + " " + referencia + " " + valor;
        }
    }

    /** Field 60 of each load request, and "1002 " plus its consecutive for each follow-up read. */
    public final List<String> recibidos = Collections.synchronizedList(new ArrayList<String>());

    private final ServerSocket server;
    private final String clave = System.getProperty("recargas.clave");
    private final String password;
    private final MessageFactory<IsoMessage> mf;
    private final Map<String, Cuenta> cuentas = new HashMap<String, Cuenta>();
    private final Map<String, String> claves = new HashMap<String, String>();
    private final List<Venta> ventas = new ArrayList<Venta>();
    private final Set<String> consignaciones = new HashSet<String>();

    public ServidorIsoStub(ServerSocket server, String password) throws IOException {
        super("ServidorIsoStub");
        this.server = server;
        this.password = password;
        mf = ConfigParser.createFromClasspathConfig("configISO.xml");
        mf.setUseBinaryMessages(true);
    }

    public static void main(String[] args) throws IOException {
        ServerSocket s = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getLoopbackAddress());
        System.out.println("ServidorIsoStub on 127.0.0.1:" + s.getLocalPort());
        new ServidorIsoStub(s, args.length > 1 ? args[1] : "1234").run();
    }

    public int puerto() {
        return server.getLocalPort();
    }

    public void close() throws IOException {
        server.close();
    }

    @Override
    public void run() {
        while (!server.isClosed()) {
            try {
                final Socket s = server.accept();
                new Thread(() -> atender(s)).start();
            } catch (IOException e) {
                if (!server.isClosed())
                    e.printStackTrace();
            }
        }
    }

    private void atender(Socket s) {
        try (Socket socket = s) {
            socket.setSoTimeout(10000);
            DataInputStream in = new DataInputStream(socket.getInputStream());
            byte[] cuerpo = new byte[in.readUnsignedShort()];
            in.readFully(cuerpo);
            if (cuerpo.length > 1 && (cuerpo[0] & 0xff) == 0x1f && (cuerpo[1] & 0xff) == 0x8b) {
                byte[] cifrado = HexUtils.decompress(cuerpo);
                byte[] plano = CipherUtils.hexToBytes(CipherUtils.decryptTripleDes(
                        Arrays.copyOfRange(cifrado, 2, cifrado.length), clave));
                IsoMessage req = mf.parseMessage(Arrays.copyOf(plano, longitud(plano) + 2), 7);
                socket.getOutputStream().write(enmarcar(responder(req)));
            } else {
                IsoMessage req = mf.parseMessage(conLongitud(cuerpo), 7);
                carga(req, socket.getInputStream(), socket.getOutputStream());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static int longitud(byte[] b) {
        return ((b[0] & 0xff) << 8) | (b[1] & 0xff);
    }

    private static byte[] conLongitud(byte[] b) {
        byte[] out = new byte[b.length + 2];
        out[0] = (byte) (b.length / 256);
        out[1] = (byte) (b.length % 256);
        System.arraycopy(b, 0, out, 2, b.length);
        return out;
    }

    /** The framing that ServerConnection.receiveMessage undoes, written in one piece. */
    private byte[] enmarcar(IsoMessage resp) throws Exception {
        byte[] f = conLongitud(resp.writeData());
        Arrays.fill(f, 2, 7, (byte) 0);
        f = conLongitud(CipherUtils.hexToBytes(CipherUtils.encryptTripleDes(f, clave)));
        return conLongitud(HexUtils.compress(f));
    }

    /** A load request of IsoRequestThread: a text reply, then the 1002 follow-up when asked. */
    private void carga(IsoMessage req, InputStream in, OutputStream out) throws IOException {
        String f60 = req.getObjectValue(60).toString();
        recibidos.add(f60);
        String[] p = f60.split("\\|", -1);
        String consecutivo = p[p.length - 1];
        boolean confirmar = p.length > 5 && p[5].equals("true");
        String texto = "<2|00|" + (confirmar ? "1001" : "1000") + "|" + req.getObjectValue(11) + "|" + consecutivo + "|>";
        out.write(texto.getBytes());
        out.flush();
        if (confirmar) {
            ByteArrayOutputStream seguimiento = new ByteArrayOutputStream();
            int c;
            while ((c = in.read()) != -1 && c != '>')
                seguimiento.write(c);
            seguimiento.write('>');
            recibidos.add(new IncomingMessage(seguimiento.toByteArray()).getOption() + " " + consecutivo);
        }
    }

    private synchronized IsoMessage responder(IsoMessage req) {
        IsoMessage r = mf.newMessage(req.getType() + 0x10);
        r.setBinary(true);
        r.setIsoHeader("00000");
        r.copyFieldsFrom(req, 3, 7, 11, 12, 13, 41);
        String operacion = req.getObjectValue(3).toString();
        String idPos = req.getObjectValue(11).toString();
        String estacion = req.getObjectValue(41).toString().trim();
        String usuario = req.getObjectValue(48).toString().split("\\|", -1)[2];
        String f60 = req.hasField(60) ? req.getObjectValue(60).toString() : "";
        String[] p = f60.split("\\|", -1);
        Cuenta cuenta = cuenta(estacion);
        List<String> items = new ArrayList<String>();
        String codigo = "00";
        String texto;

        switch (operacion) {
        case "200000":
            if (f60.equals(claves.getOrDefault(usuario, password))) {
                texto = "Bienvenido " + usuario;
            } else {
                codigo = "55";
                texto = "Clave incorrecta";
            }
            break;
        case "200300":
            claves.put(usuario, f60);
            texto = "Clave cambiada para " + usuario;
            break;
        case "201100":
        case "201200":
        case "202300": {
            int w = Arrays.asList(p).indexOf("WINP");
            Venta v = new Venta("201100", estacion, usuario, p[0], w > 1 ? p[1] : null, w > 2 ? Long.parseLong(p[2]) : 0, idPos);
            String celular = w > 3 ? p[3] : v.referencia;
            Venta hecha = null;
            if (operacion.equals("201200"))
                for (Venta o : ventas)
                    if (o.codigo.equals(v.codigo) && o.estacion.equals(estacion) && o.idPos.equals(v.idPos)
                            && o.producto.equals(v.producto) && String.valueOf(o.referencia).equals(String.valueOf(v.referencia))
                            && o.valor == v.valor)
                        hecha = o;
            if (hecha != null) {
                v = hecha;
                texto = "Recarga " + v.ref + " confirmada";
            } else if (v.valor <= 0) {
                codigo = "13";
                texto = "Valor invalido";
                break;
            } else if (v.valor > cuenta.saldo) {
                codigo = "51";
                texto = "Saldo insuficiente: " + cuenta.saldo;
                break;
            } else if (operacion.equals("202300")) {
                v.fecha = ahora();
                v.ref = "VALIDACION";
                texto = "Recarga valida";
            } else {
                vender(v, cuenta);
                texto = "Recarga " + v.ref + " aprobada";
            }
            items.addAll(Arrays.asList("EMP:Recargas de prueba", String.format("%-11s900123456-7", "NIT:"),
                    "Linea de atencion", "6015550100", "EST " + estacion, "USU " + usuario,
                    String.format("%-15sProducto %s", "PRODUCTO:", v.producto),
                    String.format(Locale.US, "%-11s$%,d.00", "VALOR:", v.valor),
                    String.format("%-11s%s", "Fecha:", v.fecha), "REF: " + v.ref, "ABONADO " + celular,
                    "DES: Recarga producto " + v.producto + " a " + v.referencia));
            break;
        }
        case "201900":
            for (Venta v : ventasDe(estacion, null))
                items.add(v.linea());
            texto = items.size() + " transacciones";
            break;
        case "201400": {
            long total = 0;
            for (Venta v : ventasDe(estacion, null)) {
                String dia = v.fecha.substring(0, 10).replace("-", "");
                if (dia.compareTo(p[0]) >= 0 && dia.compareTo(p[1]) <= 0) {
                    items.add(v.linea());
                    total += v.valor;
                }
            }
            items.add("TOTAL " + items.size() + " " + total);
            texto = "Ventas del " + p[0] + " al " + p[1];
            break;
        }
        case "202200":
            items.add("Estacion " + estacion + ": " + ventasDe(estacion, null).size() + " ventas en esta sesion");
            items.add("Comision acumulada " + cuenta.comision);
            texto = "Mensajes para " + usuario;
            break;
        case "202400":
        case "202700":
            for (Venta v : ventasDe(estacion, null))
                if (f60.equals(operacion.equals("202400") ? v.referencia : v.ref))
                    items.add(v.linea());
            if (items.isEmpty()) {
                codigo = "25";
                texto = "Sin ventas para " + f60;
            } else {
                texto = items.size() + " ventas para " + f60;
            }
            break;
        case "201300":
            saldos(cuenta, items);
            texto = "Saldo de " + estacion;
            break;
        case "202600": {
            long valor = Long.parseLong(p[4]);
            if (!consignaciones.add(p[2] + "/" + p[3])) {
                codigo = "94";
                texto = "Consignacion " + p[3] + " ya reportada";
            } else {
                cuenta.saldo += valor;
                texto = "Consignacion " + p[3] + " por " + valor + " registrada";
            }
            break;
        }
        case "202800": {
            long valor = (long) Double.parseDouble(p[0]);
            if (valor > cuenta.comision) {
                codigo = "51";
                texto = "Comision insuficiente: " + cuenta.comision;
            } else {
                cuenta.comision -= valor;
                cuenta(p[1]).saldo += valor;
                saldos(cuenta, items);
                texto = "Comision de " + valor + " transferida a " + p[1];
            }
            break;
        }
        case "203000":
            for (Venta v : ventas)
                if (v.codigo.equals("203500") && v.producto.equals(p[0]) && v.referencia.equals(p[1]))
                    items.add(v.producto + "&" + v.ref + "&" + v.referencia + "&" + v.valor + "&" + v.fecha.substring(0, 10) + "&1");
            if (items.isEmpty()) {
                codigo = "25";
                texto = "Sin facturas para " + p[1];
            } else {
                texto = items.size() + " facturas para " + p[1];
            }
            break;
        case "203100": {
            Set<String> convenios = new TreeSet<String>();
            for (Venta v : ventasDe(estacion, "203500"))
                convenios.add("CONVENIO " + v.producto);
            items.addAll(convenios);
            texto = convenios.size() + " convenios";
            break;
        }
        case "203500": {
            long valor = (long) Double.parseDouble(p[2]);
            if (valor > cuenta.saldo) {
                codigo = "51";
                texto = "Saldo insuficiente: " + cuenta.saldo;
                break;
            }
            Venta v = new Venta("203500", estacion, usuario, p[0], p[1], valor, idPos);
            vender(v, cuenta);
            items.add("REF: " + v.ref);
            items.add("CONVENIO " + v.producto + " FACTURA " + v.referencia);
            texto = "Recaudo " + v.ref + " por " + valor;
            break;
        }
        case "203400":
        case "203600": {
            // 203400: canal|valor; 203600: canal|hijo|vendedor|valor|credito
            boolean asignar = operacion.equals("203600");
            boolean credito = asignar && p[4].equals("true");
            long valor = (long) Double.parseDouble(p[asignar ? 3 : 1]);
            String nombre = p[asignar ? 2 : 0];
            Cuenta destino = cuenta(nombre);
            if (valor > cuenta.saldo && !credito) {
                codigo = "51";
                texto = "Saldo insuficiente: " + cuenta.saldo;
                break;
            }
            if (credito) {
                destino.cupo += valor;
                destino.credito += valor;
            } else {
                cuenta.saldo -= valor;
                destino.saldo += valor;
            }
            items.add("SALDO " + cuenta.saldo);
            items.add("DESTINO " + nombre + " SALDO " + destino.saldo + " CUPO " + destino.cupo);
            texto = (credito ? "Cupo de " : "Saldo de ") + valor + " asignado a " + nombre;
            break;
        }
        default:
            codigo = "12";
            texto = "Transaccion invalida " + operacion;
        }

        r.setValue(39, codigo, IsoType.ALPHA, 2);
        r.setValue(42, estacion, IsoType.ALPHA, 15);
        r.setValue(48, texto, IsoType.LLLVAR, texto.length());
        r.setValue(4, cuenta.saldo * 100, IsoType.NUMERIC, 12);
        r.setValue(5, cuenta.cupo * 100, IsoType.NUMERIC, 12);
        r.setValue(6, cuenta.comision * 100, IsoType.NUMERIC, 12);
        r.setValue(28, cuenta.credito * 100, IsoType.NUMERIC, 12);
        r.setValue(29, cuenta.promo * 100, IsoType.NUMERIC, 12);
        r.setValue(37, cuenta.cupo * 100, IsoType.NUMERIC, 12);
        if (codigo.equals("00") && !items.isEmpty()) {
            String f = String.join("|", items);
            r.setValue(60, f, IsoType.LLLVAR, f.length());
        }
        r.setValue(64, 0, IsoType.NUMERIC, 16);
        return r;
    }

    private Cuenta cuenta(String estacion) {
        return cuentas.computeIfAbsent(estacion, k -> new Cuenta());
    }

    /** Records a sale, charges the station and credits it 3% commission and 1% promoter share. */
    private void vender(Venta v, Cuenta cuenta) {
        v.fecha = ahora();
        v.ref = String.format("R%06d", ventas.size() + 1);
        ventas.add(v);
        cuenta.saldo -= v.valor;
        cuenta.comision += v.valor * 3 / 100;
        cuenta.promo += v.valor / 100;
    }

    /** The station's sales of that code (any code when null), newest first, at most LISTA_MAXIMA. */
    private List<Venta> ventasDe(String estacion, String codigo) {
        List<Venta> out = new ArrayList<Venta>();
        for (int i = ventas.size() - 1; i >= 0 && out.size() < LISTA_MAXIMA; i--)
            if (ventas.get(i).estacion.equals(estacion) && (codigo == null || ventas.get(i).codigo.equals(codigo)))
                out.add(ventas.get(i));
        return out;
    }

    /** The balance items in the labels that Servicios.consultaSaldoCupo reads. */
    private static void saldos(Cuenta c, List<String> items) {
        items.add(String.format("%-11s%d.00", "SALDO:", c.saldo));
        items.add(String.format("%-10s%d", "CUPO:", c.cupo));
        items.add("COMIS:" + c.comision);
        items.add("DISPON:" + (c.saldo + c.cupo));
        items.add("CREDITO:" + c.credito);
        items.add("PROMO:" + c.promo);
    }

    private static String ahora() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }
}
