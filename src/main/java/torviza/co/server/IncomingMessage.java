/*
 * Decodes one raw frame from the server into header values, amounts, list items and collection
 * records, all during construction. A frame whose first two bytes, read as a big-endian number,
 * equal the count of bytes after them is parsed as binary ISO 8583 with j8583 and the layout in
 * configISO.xml. Any other frame is read as text of the form
 * "<x|checksum|option|media|reserved|datetime|trama|station|item...|>". Both paths fill the same
 * fields, and `parsed` tells callers which path was taken. Afterwards callers read or consume the
 * items with getItem and removeItem.
 */
package torviza.co.server;

import com.solab.iso8583.IsoMessage;
import com.solab.iso8583.MessageFactory;
import com.solab.iso8583.impl.SimpleTraceGenerator;
import com.solab.iso8583.parse.ConfigParser;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import lombok.SneakyThrows;
import torviza.co.entidades.SerRecaudosDto;
import torviza.co.exception.EmptyFieldException;
import torviza.co.exception.MessageException;
import torviza.co.utils.HexUtils;

/**
 * Representa un mensaje entrante del servidor
 *
 */
public class IncomingMessage {
    /**
     * Frame exactly as received; toString dumps it in hex.
     */
    private byte[] rawData;
    private String checksum;
    private String option;
    private String transmissionMedia;
    private String fieldReserved1;
    private String datetimePos;
    private String idTrama;
    private String station;
    private String fieldReserved2;
    private IsoMessage isoMessage;
    private boolean parsed = false; // indica que el mensaje llegó en formato ISO8583
    private String messageText;

    /**
     * Amounts come from ISO fields with their last two digits cut off. They stay 0 in text mode or
     * when the field is absent.
     */
    private long amount;
    private long settlementAmount;
    private long billingAmount;
    private long surchargeAmount;
    private long feeAmount;
    /**
     * Fee minus settlement, computed before field 37 can replace the settlement amount.
     */
    private long extraAmount;

    /**
     * Raw list of SerRecaudosDto, filled from field 60 only when the option is 203000.
     */
    private List collections = new ArrayList();

    public final static String START_MARK = "<";
    public final static String END_MARK = ">";
    public final static String SEPARATOR = "|";
    public final static String LINE_END = "\n\r";
    /**
     * Minimum number of '|'-separated parts a text frame must have, counting the leading
     * one-character part.
     */
    public final static int HEADER_FIELD_COUNT = 8;


    /**
     * Raw Vector of String items. In ISO mode they come from field 60; in text mode they are the
     * parts after the station.
     */
    private Vector items;
    /**
     * Field 48 with every '|' removed. It is null in text mode or when the field is absent.
     */
    private String additionalData;

    /**
     * Parsing runs here, so a bad frame makes construction fail with whatever exception parse
     * throws.
     */
    public IncomingMessage(byte[] data) {
        rawData = data;
        this.parse(data);
    }

    /**
     * Divide el mensaje entrante en los subcomponentes
     */
    @SneakyThrows
    private void parse(byte[] data) {
        // Starting empty lets an ISO frame without field 60 still report itemCount 0.
        this.items = new Vector();
        // Text view of the frame, trimmed so that a trailing line end does not hide the closing
        // '|>'. Only the text path uses it.
        String message = HexUtils.hexToString(HexUtils.bytesToHex(data).trim()).trim();
        int messageOffset = 0;
        int fieldNumber = 0;
        // Length without the two closing characters '|>'. It ends the substring below and is the
        // value the checksum must equal.
        int messageLength = message.length() - 2;
        int i = 1;

        // The first two bytes form a big-endian length, so 0x01 0x2C gives 300.
        byte[] two = new byte[2];
        two[0] = data[0];
        two[1] = data[1];
        int size = Integer.parseInt(HexUtils.bytesToHex(two), 16);
        System.out.println("////////////////////////////////////");
        System.out.println("MENSAJE ENTRANTE");
        System.out.println(HexUtils.bytesToHex(data));
        System.out.println("////////////////////////////////////");
        // If the prefix equals the number of bytes after it, the frame is binary ISO; any other
        // value falls through to the text format. Example: 28 bytes starting 0x00 0x1A gives 26 ==
        // 26.
        if (size == Arrays.copyOfRange(data, 2, data.length).length) {
            try {

                this.setParsed(true);

                // The factory is rebuilt from configISO.xml for each frame, and binary mode must
                // match how the peer encoded the fields.
                MessageFactory mfact = ConfigParser.createFromClasspathConfig("configISO.xml");
                mfact.setAssignDate(true);
                mfact.setUseBinaryMessages(true);
                mfact.setTraceNumberGenerator(new SimpleTraceGenerator((int) (System.currentTimeMillis() % 100000)));
                // The 7 skipped bytes are the two-byte length prefix and the five-byte ISO header
                // that come before the message type.
                this.setIsoMessage(mfact.parseMessage(data, 7));

                // Fields 3, 7, 11 and 39 are read without a null check, so parsing fails if any of
                // them is absent.
                this.setOption(this.isoMessage.getField(3).toString());
                if (this.isoMessage.getField(42) != null)
                    this.setStation(this.isoMessage.getField(42).toString());
                this.setDatetimePos(this.isoMessage.getField(7).toString());
                this.setMessageText(this.isoMessage.getField(39).toString());
                // The last two characters are dropped before parsing, so field text "000000012345"
                // becomes "0000000123", which is 123.
                if (this.isoMessage.getField(4) != null)
                    this.setAmount(Long.parseLong(this.isoMessage.getField(4).toString().substring(0, this.isoMessage.getField(4).toString().length()-2)));
                if (this.isoMessage.getField(5) != null)
                    this.setSettlementAmount(Long.parseLong(this.isoMessage.getField(5).toString().substring(0, this.isoMessage.getField(5).toString().length()-2)));
                if (this.isoMessage.getField(6) != null)
                    this.setBillingAmount(Long.parseLong(this.isoMessage.getField(6).toString().substring(0, this.isoMessage.getField(6).toString().length()-2)));
                if (this.isoMessage.getField(29) != null)
                    this.setSurchargeAmount(Long.parseLong(this.isoMessage.getField(29).toString().substring(0, this.isoMessage.getField(29).toString().length()-2)));
                if (this.isoMessage.getField(49) != null) {
                    // A "-" in field 49 makes the settlement amount from field 5 negative. This
                    // runs before the extra amount is derived.
                    if (this.isoMessage.getField(49).toString().trim().equals("-")) {
                        this.setSettlementAmount(this.getSettlementAmount() * -1);
                    }
                }

                if (this.isoMessage.getField(28) != null)
                    this.setFeeAmount(Long.parseLong(this.isoMessage.getField(28).toString().substring(0, this.isoMessage.getField(28).toString().length()-2)));
                // Uses the settlement value as it stands here, including any sign from field 49.
                // Example: fee 500 and settlement -200 give 700.
                this.setExtraAmount(this.getFeeAmount() - this.getSettlementAmount());
                if (this.isoMessage.getField(37) != null)
                    this.setSettlementAmount(Long.parseLong(this.isoMessage.getField(37).toString().substring(0, this.isoMessage.getField(37).toString().length()-2)));
                this.setIdTrama(this.isoMessage.getField(11).toString());


                if (this.isoMessage.getField(48) != null) {
                    // Joining the parts with no separator removes every '|', so "AB|CD|" becomes
                    // "ABCD". messageOffset is 0, so no part is skipped.
                    String parts[] = this.getIsoMessage().getField(48).toString().split("\\|", -1);
                    StringBuffer sb = new StringBuffer();
                    for (int j = messageOffset; j < parts.length; j++) {
                        sb.append(parts[j]);
                    }
                    this.additionalData = sb.toString();
                }

                if (this.isoMessage.getField(60) != null) {
                    String parts[] = this.getIsoMessage().getField(60).toString().split("\\|", -1);
                    this.items = new Vector();
                    for (int j = messageOffset; j < parts.length; j++) {

                        // For option 203000, each part holds six '&'-separated values, mapped in
                        // order to a SerRecaudosDto. A part with an empty first value is skipped,
                        // such as the empty part after a trailing '|'. Fewer than six values, or
                        // non-numeric product, amount or state values, throw.
                        if (this.getOption().equals("203000")) {
                            String[] fields = parts[j].split("&", -1);
                            if (!fields[0].equals("")) {
                                SerRecaudosDto serRecaudo = new SerRecaudosDto();
                                serRecaudo.setIdProducto(Integer.parseInt(fields[0]));
                                serRecaudo.setNumeroFactura(fields[1]);
                                serRecaudo.setCedulaCliente(fields[2]);
                                serRecaudo.setValor(new BigDecimal(fields[3]));
                                serRecaudo.setFechaLimitePago(fields[4]);
                                serRecaudo.setEstado(Integer.parseInt(fields[5]));
                                this.getCollections().add(serRecaudo);
                            }
                        }

                        // Options 201300 and 202800 keep only parts that start with one of the
                        // listed prefixes: "SALDO 1000" is kept and "OTRO" is dropped. Every other
                        // option, including 203000, keeps all parts as items.
                        if (this.getOption().equals("201300") || this.getOption().equals("202800")) {
                            System.out.println(String.format("%.5s", parts[j]));
                            if (parts[j].startsWith("SALDO")) {
                                this.items.add(parts[j]);
                            }
                            if (parts[j].startsWith("CUPO")) {
                                this.items.add(parts[j]);
                            }
                            if (parts[j].startsWith("COMIS")) {
                                this.items.add(parts[j]);
                            }
                            if (parts[j].startsWith("DISPON")) {
                                this.items.add(parts[j]);
                            }
                            if (parts[j].startsWith("CREDITO")) {
                                this.items.add(parts[j]);
                            }
                            if (parts[j].startsWith("PROMO")) {
                                this.items.add(parts[j]);
                            }
                        } else {
                            this.items.add(parts[j]);
                        }
                    }
                }


            } catch (Exception e) {
                throw e;
            }
        } else {

            // Text frames must open with '<'; the error shows the first character actually found.
            if (!message.startsWith(START_MARK)) {
                throw new MessageException("The start message character does not match, found '" + message.charAt(fieldNumber) + "', expected " + START_MARK + " Message: " + message);
            }

            // This is checked after trimming, so the frame must end exactly with '|>'.
            if (!message.endsWith(SEPARATOR + END_MARK)) {
                throw new MessageException("The end message characters does not match, found '" + message.substring(message.length() - 2) + "', expected " + SEPARATOR + END_MARK + " Message: " + message);
            }

            // Drops the leading '<' and the trailing '|>'. The -1 limit keeps empty parts, so an
            // empty reserved field still takes its slot.
            String parts[] = message.substring(i, messageLength).split("\\|", -1);

            if (parts.length < HEADER_FIELD_COUNT) {
                throw new MessageException("The number of header fields is " + parts.length + ", expecting " + HEADER_FIELD_COUNT);
            }
            // The first part must be exactly one character long; any other length is rejected with
            // the outdated-terminal message.
            if (parts[i - 1].length() != 1)
                throw new MessageException("El sistema de la terminal esta desactualizado, por favor comun\u00edquese con la mesa de ayuda");
            // Parts 1 to 7 are checked in order for emptiness, except part 4, which may be empty.
            if (parts[i++].trim().equals("")) throw new EmptyFieldException("Checksum");
            if (parts[i++].trim().equals("")) throw new EmptyFieldException("Option");
            if (parts[i++].trim().equals("")) throw new EmptyFieldException("TransmissionMedia");
            i++; // campo reservado, puede venir vacío
            if (parts[i++].trim().equals("")) throw new EmptyFieldException("DatetimePos");
            if (parts[i++].trim().equals("")) throw new EmptyFieldException("IdTrama");
            if (parts[i++].trim().equals("")) throw new EmptyFieldException("Station");
            // Resets the index so parts 1 to 7 can be stored; after this run i is 8, the first
            // item.
            i = 1;
            this.setChecksum(parts[i++]);
            this.setOption(parts[i++]);
            this.setTransmissionMedia(parts[i++]);
            this.setFieldReserved1(parts[i++]);
            this.setDatetimePos(parts[i++]);
            this.setIdTrama(parts[i++]);
            this.setStation(parts[i++]);

            // The checksum must equal messageLength unless it is "9999". For a 32-character
            // "<x|0030|...|>", messageLength is 30 and "0030" parses to 30, so the frame passes. A
            // non-numeric checksum throws NumberFormatException.
            if (!this.getChecksum().equals("9999") && !(messageLength == Integer.parseInt(this.getChecksum()))) {
                throw new MessageException("The checksum does not match, it's " + this.getChecksum() + " and should be " + messageLength);
            }

            // Every part after the station becomes an item, in order, including empty ones.
            this.items = new Vector();
            for (int j = i; j < parts.length; j++) {
                this.items.add(parts[j]);
            }
        }
    }

    public int itemCount() {
        return this.items.size();
    }

    /**
     * An out-of-range index fails inside elementAt, and a null items list or null entry throws a
     * new ArrayIndexOutOfBoundsException, so callers get that exception in every failing case.
     */
    public String getItem(int i) {
        if (this.items != null && this.items.elementAt(i) != null) {
            return (String) this.items.elementAt(i);
        } else {
            throw new ArrayIndexOutOfBoundsException();
        }
    }

    /**
     * Extrae (remueve) un item dado
     */
    public String removeItem(int i) {
        // Reads first, so a bad index throws before anything is removed; later items then shift
        // down by one.
        String res = this.getItem(i);
        this.items.remove(i);
        return res;
    }

    public byte[] getRawData() {
        return rawData;
    }


    @Override
    public String toString() {
        // In ISO mode the checksum, transmission media and reserved field are never set, so they
        // print as null.
        StringBuffer sb = new StringBuffer();
        String nl = System.getProperty("line.separator");

        sb.append("The original message is: " + HexUtils.bytesToHex(this.getRawData()));
        sb.append(nl);
        sb.append("The checksum is: " + this.getChecksum());
        sb.append(nl);
        sb.append("The option is: " + this.getOption());
        sb.append(nl);
        sb.append("The transmissionMedia is: " + this.getTransmissionMedia());
        sb.append(nl);
        sb.append("The fieldReserved1 is: " + this.getFieldReserved1());
        sb.append(nl);
        sb.append("The datetimePos is: " + this.getDatetimePos());
        sb.append(nl);
        sb.append("The idTrama is: " + this.getIdTrama());
        sb.append(nl);
        sb.append("The station is: " + this.getStation());

        return sb.toString();
    }

    public String getChecksum() {
        return checksum;
    }

    public void setChecksum(String checksum) {
        this.checksum = checksum;
    }

    /**
     * The live Vector is returned, so changes made through it show up in getItem and itemCount.
     */
    public Vector getItems() {
        return items;
    }

    public void setItems(Vector items) {
        this.items = items;
    }

    public String getDatetimePos() {
        return datetimePos;
    }

    public void setDatetimePos(String datetimePos) {
        this.datetimePos = datetimePos;
    }

    public String getFieldReserved1() {
        return fieldReserved1;
    }

    public void setFieldReserved1(String fieldReserved1) {
        this.fieldReserved1 = fieldReserved1;
    }

    public String getIdTrama() {
        return idTrama;
    }

    public void setIdTrama(String idTrama) {
        this.idTrama = idTrama;
    }

    public String getOption() {
        return option;
    }

    public void setOption(String option) {
        this.option = option;
    }

    public String getStation() {
        return station;
    }

    public void setStation(String station) {
        this.station = station;
    }

    public String getTransmissionMedia() {
        return transmissionMedia;
    }

    public void setTransmissionMedia(String transmissionMedia) {
        this.transmissionMedia = transmissionMedia;
    }

    public IsoMessage getIsoMessage() {
        return isoMessage;
    }

    public void setIsoMessage(IsoMessage isoMessage) {
        this.isoMessage = isoMessage;
    }

    public String getFieldReserved2() {
        return fieldReserved2;
    }

    public void setFieldReserved2(String fieldReserved2) {
        this.fieldReserved2 = fieldReserved2;
    }

    /**
     * True only for frames that took the ISO path.
     */
    public boolean isParsed() {
        return parsed;
    }

    public void setParsed(boolean parsed) {
        this.parsed = parsed;
    }

    public String getMessageText() {
        return messageText;
    }

    public void setMessageText(String messageText) {
        this.messageText = messageText;
    }

    public String getAdditionalData() {
        return additionalData;
    }

    public void setAdditionalData(String additionalData) {
        this.additionalData = additionalData;
    }

    public long getAmount() {
        return amount;
    }

    public void setAmount(long amount) {
        this.amount = amount;
    }

    public long getSettlementAmount() {
        return settlementAmount;
    }

    public void setSettlementAmount(long settlementAmount) {
        this.settlementAmount = settlementAmount;
    }

    public long getBillingAmount() {
        return billingAmount;
    }

    public void setBillingAmount(long billingAmount) {
        this.billingAmount = billingAmount;
    }

    public long getFeeAmount() {
        return feeAmount;
    }

    public void setFeeAmount(long feeAmount) {
        this.feeAmount = feeAmount;
    }

    public long getExtraAmount() {
        return extraAmount;
    }

    public void setExtraAmount(long extraAmount) {
        this.extraAmount = extraAmount;
    }

    public List getCollections() {
        return collections;
    }

    public void setCollections(List collections) {
        this.collections = collections;
    }

    public long getSurchargeAmount() {
        return surchargeAmount;
    }

    public void setSurchargeAmount(long surchargeAmount) {
        this.surchargeAmount = surchargeAmount;
    }
}
