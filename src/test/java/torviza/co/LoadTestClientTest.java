/*
 * Drives the LoadTestClient window that main opens, through its labelled text fields and buttons,
 * against a ServidorIsoStub on a loopback port whose number is passed in the recargas.port system
 * property. Each test starts from zeroed static counters and finds its own window by comparing
 * Frame.getFrames before and after main. It fills fields and clicks buttons on the event thread,
 * then polls counters and fields with esperar until they settle. Components are found by text:
 * buscar returns the component placed right after a matching JLabel, or a button with that text.
 * Some tests open their own ServerSocket and type its port into Puerto to control how connections
 * behave.
 */
package torviza.co;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.DataInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.text.JTextComponent;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import torviza.co.stubs.ServidorIsoStub;

/** The window as main builds it, driven through its form and buttons against the stand-in. */
class LoadTestClientTest {

    /**
     * Shared by all tests in the class; its recibidos list keeps growing from test to test, so a
     * test that checks it takes its size first.
     */
    private static ServidorIsoStub stub;
    private LoadTestClient window;

    @BeforeAll
    static void arrancar() throws Exception {
        // Port 0 lets the system pick a free port. The port goes into recargas.port before any
        // window is built, and tests that leave Puerto alone expect their requests to reach this
        // stub.
        stub = new ServidorIsoStub(new ServerSocket(0, 50, InetAddress.getLoopbackAddress()), "1234");
        stub.start();
        System.setProperty("recargas.port", stub.puerto() + "");
    }

    @AfterAll
    static void parar() throws Exception {
        stub.close();
    }

    @BeforeEach
    void abrir() throws Exception {
        // The counters are static on LoadTestClient, so they are zeroed before each window to keep
        // one test's counts out of the next.
        LoadTestClient.totalProcesses = 0;
        LoadTestClient.finishedOk = 0;
        LoadTestClient.errorCount = 0;
        // The frames that exist before main are recorded, so the new window can be told apart from
        // any still open, even if it only shows after main returns.
        List<Frame> antes = Arrays.asList(Frame.getFrames());
        LoadTestClient.main(new String[0]);
        esperar(() -> Arrays.stream(Frame.getFrames()).anyMatch(f -> !antes.contains(f) && f.isShowing()));
        window = (LoadTestClient) Arrays.stream(Frame.getFrames()).filter(f -> !antes.contains(f)).findFirst().get();
    }

    @AfterEach
    void cerrar() throws Exception {
        // closing is set before dispose, and dispose runs through invokeAndWait, so the frame is
        // gone before the next test opens another one.
        window.closing = true;
        EventQueue.invokeAndWait(window::dispose);
    }

    private static void esperar(BooleanSupplier condicion) throws InterruptedException {
        // At most 1000 polls of 20 ms, about 20 seconds. The condition is then asserted once more,
        // so a condition that never holds fails the test instead of hanging it.
        for (int i = 0; i < 1000 && !condicion.getAsBoolean(); i++) {
            Thread.sleep(20);
        }
        assertTrue(condicion.getAsBoolean());
    }

    /** Hands every connection the server accepts to cadaUna, off the test thread, until it closes. */
    private static void aceptar(ServerSocket servidor, Consumer<Socket> cadaUna) {
        // The loop ends only when accept throws, for example once the test closes the server
        // socket, so that exception is swallowed as the normal way out.
        new Thread(() -> {
            try {
                while (true)
                    cadaUna.accept(servidor.accept());
            } catch (Exception fin) {
            }
        }).start();
    }

    /**
     * Searches the container tree depth first and returns the first match. With siguiente true, a
     * JLabel with the wanted text yields its next sibling, which is the field laid out beside it.
     * A button matches on its own text whatever siguiente is. Returns null when nothing matches.
     */
    private static Component buscar(Container c, String texto, boolean siguiente) {
        Component[] hijos = c.getComponents();
        for (int i = 0; i < hijos.length; i++) {
            if (hijos[i] instanceof JLabel && ((JLabel) hijos[i]).getText().equals(texto) && siguiente)
                return hijos[i + 1];
            if (hijos[i] instanceof AbstractButton && ((AbstractButton) hijos[i]).getText().equals(texto))
                return hijos[i];
            if (hijos[i] instanceof Container) {
                Component encontrado = buscar((Container) hijos[i], texto, siguiente);
                if (encontrado != null)
                    return encontrado;
            }
        }
        return null;
    }

    /**
     * Arguments come in label/value pairs: even positions are label texts and odd positions are
     * the values for the fields beside them. All of them are set in one event-thread task.
     */
    private void llenar(String... etiquetasYValores) throws Exception {
        EventQueue.invokeAndWait(() -> {
            for (int i = 0; i < etiquetasYValores.length; i += 2)
                ((JTextComponent) buscar(window, etiquetasYValores[i], true)).setText(etiquetasYValores[i + 1]);
        });
    }

    private void pulsar(String boton) throws Exception {
        EventQueue.invokeAndWait(() -> ((AbstractButton) buscar(window, boton, false)).doClick());
    }

    private String campo(String etiqueta) {
        return ((JTextComponent) buscar(window, etiqueta, true)).getText();
    }

    @Test
    void iniciarCorreLaCargaYReiniciarLaBorra() throws Exception {
        assertEquals("127.0.0.1", campo("Servidor"));
        // Concurrency 3 over consecutives 100 to 105 inclusive gives 6 requests, so total and OK
        // counts must both reach 6 with no errors.
        llenar("Solicitudes simultáneas", "3", "Consecutivo Inicial", "100", "Consecuivo Final", "105");
        pulsar("Iniciar");
        esperar(() -> LoadTestClient.finishedOk == 6 && !window.running);
        assertEquals(6, LoadTestClient.totalProcesses);
        assertEquals(0, LoadTestClient.errorCount);
        esperar(() -> campo("Procesos finalizados OK").equals("6") && campo("Procesos en curso").equals("0"));
        // Each consecutive n must end some frame the stub received as |n, and the stub must also
        // record "1002 n" for it.
        for (int n = 100; n <= 105; n++) {
            String sufijo = "|" + n;
            assertTrue(stub.recibidos.stream().anyMatch(r -> r.endsWith(sufijo)));
            esperar(() -> stub.recibidos.contains("1002 " + sufijo.substring(1)));
        }
        // Reiniciar contadores must clear the four counter fields and the log.
        pulsar("Reiniciar contadores");
        assertEquals(Arrays.asList("0", "0", "0", "0", ""), Arrays.asList(campo("Total procesos"),
                campo("Procesos finalizados OK"), campo("Procesos en curso"), campo("Errores"), window.logArea.getText()));
    }

    @Test
    void laCargaRespetaLasSimultaneasYCuentaLosErrores() throws Exception {
        // mudo accepts connections but never answers. With concurrency 2, only two of the
        // consecutives 1 to 4 get sent, and the 300 ms pause checks that no third request starts
        // while both are still pending.
        ServerSocket mudo = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        List<Socket> abiertos = Collections.synchronizedList(new ArrayList<Socket>());
        aceptar(mudo, abiertos::add);
        llenar("Puerto", mudo.getLocalPort() + "", "Solicitudes simultáneas", "2", "Consecutivo Inicial", "1", "Consecuivo Final", "4");
        pulsar("Iniciar");
        esperar(() -> abiertos.size() == 2);
        Thread.sleep(300);
        assertEquals(2, abiertos.size());
        assertEquals(2, LoadTestClient.totalProcesses);
        // Closing the server and the accepted sockets makes the two pending requests fail, and the
        // last two then find nothing listening. That gives 4 started, 4 errors and none OK.
        mudo.close();
        // A synchronizedList has to be locked by hand while it is iterated.
        synchronized (abiertos) {
            for (Socket s : abiertos)
                s.close();
        }
        esperar(() -> !window.running);
        assertEquals(Arrays.asList(4L, 4L, 0L), Arrays.asList(LoadTestClient.totalProcesses, LoadTestClient.errorCount, LoadTestClient.finishedOk));
        assertFalse(window.logArea.getText().isEmpty());
    }

    @Test
    void cadaSolicitudCierraSuConexion() throws Exception {
        ServerSocket servidor = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        List<Socket> cerradas = Collections.synchronizedList(new ArrayList<Socket>());
        // Each connection reads one length-prefixed request and writes a text reply, then blocks
        // on read until the client closes its end. A socket is added to cerradas only after that
        // read returns, so the count reaches 3 only if all three requests close their connections.
        aceptar(servidor, s -> new Thread(() -> {
            try (s) {
                DataInputStream in = new DataInputStream(s.getInputStream());
                // readUnsignedShort takes the two-byte big-endian length, and readFully then
                // consumes exactly that many body bytes.
                in.readFully(new byte[in.readUnsignedShort()]);
                s.getOutputStream().write("<2|00|1000|1|1|>".getBytes());
                in.read();
            } catch (Exception cortada) {
            }
            cerradas.add(s);
        }).start());
        try (servidor) {
            llenar("Puerto", servidor.getLocalPort() + "", "Consecutivo Inicial", "1", "Consecuivo Final", "3");
            pulsar("Iniciar");
            esperar(() -> cerradas.size() == 3);
            assertEquals(3, LoadTestClient.finishedOk);
        }
    }

    @Test
    void campoQueNoEsNumeroSeRegistraYNoSeEnvia() throws Exception {
        int recibidos = stub.recibidos.size();
        // A non-numeric initial consecutive must be logged with the NumberFormatException message
        // and counted as one error. Nothing may be sent and running must be false.
        llenar("Consecutivo Inicial", "abc");
        pulsar("Iniciar");
        assertTrue(window.logArea.getText().startsWith("For input string: \"abc\""));
        assertEquals(1, LoadTestClient.errorCount);
        assertEquals(0, LoadTestClient.totalProcesses);
        assertFalse(window.running);
        assertEquals(recibidos, stub.recibidos.size());
    }

    @Test
    void cerrarLaVentanaDetieneElActualizador() throws Exception {
        esperar(() -> campo("Errores").equals("0"));
        // The window listeners are called directly, without closing the frame.
        for (WindowListener l : window.getWindowListeners())
            l.windowClosing(new WindowEvent(window, WindowEvent.WINDOW_CLOSING));
        assertTrue(window.closing);
        // The first pause lets any update already under way finish. errorCount is then set to 7,
        // and if the field still shows 0 more than a second later, the periodic refresh has
        // stopped.
        Thread.sleep(600);
        LoadTestClient.errorCount = 7;
        Thread.sleep(1100);
        assertEquals("0", campo("Errores"));
    }
}
