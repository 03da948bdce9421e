/*
 * Builds a reply for the server in one of two forms, chosen with setIsoMode. In text mode, fields
 * are collected in order and buildString joins them as "<f1|f2|...|>" plus LINE_END. It replaces
 * each checksum placeholder with the four-digit length of the framed text and caches the result
 * until the fields change. In ISO mode, buildMessage fills an IsoMessage built from configISO.xml
 * and buildString returns null, so the bytes must be taken from getIsoMessage. Before buildMessage
 * in ISO mode, the message type, terminal, merchant and acquirer ids need to be set.
 */
package torviza.co.server;

import com.solab.iso8583.IsoMessage;
import com.solab.iso8583.IsoType;
import com.solab.iso8583.MessageFactory;
import com.solab.iso8583.parse.ConfigParser;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Vector;

/**
 * Representa un mensaje que se envía hacia el servidor
 *
 */
public class OutgoingMessage {
    /**
     * String fields in send order; null entries are sent as empty text.
     */
    private Vector fields;
    public final static String START_MARK = "<";
    public final static String END_MARK = ">";
    public final static String SEPARATOR = "|";
    public final static String LINE_END = "\n\r";
    public final static String CRLF = "\r\n";
    public final static String BRACKET_OPEN = "[";
    public final static String BRACKET_CLOSE = "]";
    /**
     * Set by buildMessage and reset by clear; only isBuilt reads it.
     */
    private boolean built;
    private String merchantId;
    private String acquirerId;
    private boolean useIsoMode = false;
    private IsoMessage isoMessage;
    /**
     * Message type handed to the factory in ISO mode; buildMessage needs it set.
     */
    private Integer messageType;

    public OutgoingMessage() {
        this.fields = new Vector();
        this.cachedMessage = null;
        this.built = false;
        this.acquirerId = "";
        this.merchantId = "";
    }

    public OutgoingMessage(String acquirerId, String merchantid) {
        this.fields = new Vector();
        this.cachedMessage = null;
        this.built = false;
        this.acquirerId = acquirerId;
        this.merchantId = merchantid;
    }

    /**
     * Agrega un campo adicional
     */
    public void addField(String field) {
        this.fields.add(field);
        this.cachedMessage = null; // invalida mensaje existente
    }

    /**
     * Agrega el mensaje ISO que se envía en modo ISO
     */
    public void addField(IsoMessage field) {
        // Only stores the IsoMessage; the text fields, the cache and the mode stay unchanged.
        this.setIsoMessage(field);
    }

    /**
     * buildString replaces every occurrence of this marker with the frame length, so ordinary
     * field text must not contain it.
     */
    public static final String CHECKSUM_PLACEHOLDER = "<__CHECKSUM__>";

    public void addChecksumField() {
        this.fields.add(CHECKSUM_PLACEHOLDER);
        this.cachedMessage = null; // invalida mensaje existente
    }

    /**
     * Limpia el mensaje completamente
     */
    public void clear() {
        this.built = false;
        this.fields.removeAllElements();
        this.cachedMessage = null;
    }

    private String terminalId;

    /**
     * Retorna una cadena que puede ser enviada al servidor
     */
    public String buildString() {
        String newMessage = null;

        if (!isIsoMode()) {
            // A cached string is returned as it is, including one set through setCachedMessage.
            if (cachedMessage != null) {
                newMessage = cachedMessage;
            } else {
                StringBuffer sb = new StringBuffer();
                int pos = 0;
                String transformPattern = "0000";
                int placeholdersCount = 0;

                sb.append(START_MARK);
                Iterator itr = this.fields.iterator();
                while (itr.hasNext()) {
                    String cad = (String) itr.next();
                    if (cad == null)
                        cad = "";
                    // Every field is followed by '|', so a non-empty frame always ends in "|>".
                    sb.append(cad + SEPARATOR);
                    if (cad.equals(CHECKSUM_PLACEHOLDER))
                        placeholdersCount++;
                }
                sb.append(END_MARK);

                // Each placeholder is 14 characters but becomes 4, so the length shrinks by 10 per
                // placeholder. Example: a placeholder, "123456", "0300", "00" and "OK" give 35
                // characters, 35 - 10 = 25, and "<0025|123456|0300|00|OK|>" is indeed 25 long.
                int incrementByPlaceholder = 4 - CHECKSUM_PLACEHOLDER.length();
                int calculatedSize = sb.length() + (incrementByPlaceholder * placeholdersCount);
                String cs = transformPattern + calculatedSize;
                // Keeps the last four digits: 25 gives "0025", and 12345 would give "2345".
                cs = cs.substring(cs.length() - 4);

                pos = sb.indexOf(CHECKSUM_PLACEHOLDER, 0);
                // Restarting the search at 0 ends, because the inserted digits can never form the
                // marker.
                while (pos != -1) {
                    sb.replace(pos, pos + CHECKSUM_PLACEHOLDER.length(), cs);
                    pos = sb.indexOf(CHECKSUM_PLACEHOLDER, 0);
                }

                // LINE_END is appended after the length is computed, so it is not counted.
                sb.append(LINE_END);
                this.cachedMessage = sb.toString();
                newMessage = cachedMessage;
            }
        } else {
            // ISO mode returns null and drops any cached text.
            this.cachedMessage = null;
        }

        return newMessage;
    }

    /**
     * Clears the fields first, so the next buildString in text mode returns the given text
     * verbatim.
     */
    public void setCachedMessage(String cad) {
        this.clear();
        this.cachedMessage = cad;
    }

    private String cachedMessage; // variable para guardar el mensaje el cache

    /**
     * Arma el mensaje con el esquema estándar de la companía
     */
    public void buildMessage(String traceNumber, String responseCode, String responseText) {
        if (!isIsoMode()) {
            // Starts with no fields, discarding earlier fields and the cache.
            this.clear();
            if (responseText == null) {
                responseText = "";
            }

            // The resulting order is checksum, trace number, the constant 0300, response code and
            // response text.
            this.addChecksumField(); // 1
            this.addField(traceNumber); // 2
            this.addField("0300"); // 3
            this.addField(responseCode); // 4

            String respTxtAux = responseText;
            // Text longer than 100 characters is cut to its first 100.
            if (respTxtAux.length() > 100) {
                respTxtAux = respTxtAux.substring(0, 100);
            }

            this.addField(respTxtAux); // 5
        } else {
            try {
                // A fresh factory is read from configISO.xml on every call.
                MessageFactory mfact = ConfigParser.createFromClasspathConfig("configISO.xml");
                this.isoMessage = mfact.newMessage(this.getMessageType());
                this.isoMessage.setBinary(true);
                mfact.setUseBinaryMessages(true);
                // A five-character header; ServerConnection.sendMessage overwrites these five
                // bytes with zeros.
                this.isoMessage.setIsoHeader("00000");
                this.isoMessage.setValue(3, this.getAcquirerId(), IsoType.NUMERIC, 6);
                Date now = new Date();
                // The pattern yields ten digits, matching the 10-digit numeric length of field 7.
                DateFormat df = new SimpleDateFormat("yyyyMMddHH");
                String dateText = df.format(now);
                this.isoMessage.setValue(7, dateText, IsoType.NUMERIC, 10);
                this.isoMessage.setValue(11, traceNumber, IsoType.NUMERIC, 6);
                this.isoMessage.setValue(12, new Date(), IsoType.TIME, 0);
                this.isoMessage.setValue(13, new Date(), IsoType.DATE4, 0);
                this.isoMessage.setValue(39, responseCode, IsoType.ALPHA, 2);
                this.isoMessage.setValue(41, this.terminalId, IsoType.ALPHA, 8);
                this.isoMessage.setValue(42, this.getMerchantId(), IsoType.ALPHA, 15);
                String add48 = "";
                int charCount = 1;
                int delimiterCount = 1;
                // Splits responseText into '|'-separated runs of 21 characters, so 45 characters
                // become 21|21|3. Once the seventh separator is written, one more character is
                // added and the rest is dropped, so at most 148 characters are kept.
                for (int i = 0; i < responseText.length(); i++) {
                    if (delimiterCount <= 7) {
                        if (charCount > 21) {
                            add48 += SEPARATOR;
                            charCount = 1;
                            delimiterCount++;
                        }
                        charCount++;
                        add48 += responseText.charAt(i);
                    }
                }
                // The LLLVAR length is the length of the built text, separators included.
                this.isoMessage.setValue(48, add48, IsoType.LLLVAR, add48.length());
                this.isoMessage.setValue(64, 0, IsoType.NUMERIC, 16);
            } catch (Exception e) {
                // Any failure, including reading the configuration, surfaces as
                // IllegalStateException.
                throw new IllegalStateException(e);
            }
        }
        // Marked as built in both modes.
        this.built = true;
    }

    public boolean isBuilt() {
        return built;
    }

    public String getMerchantId() {
        return merchantId;
    }

    public void setMerchantId(String merchantId) {
        this.merchantId = merchantId;
    }

    public String getAcquirerId() {
        return acquirerId;
    }

    public void setAcquirerId(String acquirerId) {
        this.acquirerId = acquirerId;
    }

    @Override
    public String toString() {
        // Building and caching the text happens as a side effect, and the result is null in ISO
        // mode.
        return this.buildString();
    }

    public String getCachedMessage() {
        return cachedMessage;
    }

    public boolean isIsoMode() {
        return useIsoMode;
    }

    public void setIsoMode(boolean mode) {
        this.useIsoMode = mode;
    }

    public IsoMessage getIsoMessage() {
        return isoMessage;
    }

    public void setIsoMessage(IsoMessage isoMessage) {
        this.isoMessage = isoMessage;
    }

    public Integer getMessageType() {
        return messageType;
    }

    public void setMessageType(Integer messageType) {
        this.messageType = messageType;
    }

    public String getTerminalId() {
        return terminalId;
    }

    public void setTerminalId(String terminalId) {
        this.terminalId = terminalId;
    }
}
