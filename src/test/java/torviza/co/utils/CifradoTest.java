/*
 * Round-trips a short byte frame through the triple-DES and DES helpers in CipherUtils, and checks
 * the hex conversions in CipherUtils and HexUtils, the gzip helpers and a SHA-1 hash.
 */
package torviza.co.utils;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

class CifradoTest {

    private static final String KEY = "0123456789ABCDEFFEDCBA9876543210";
    private static final byte[] FRAME = {0, 5, 0, 0, 0, 0, 0, 2, 0, 0x7f, -1};

    @Test
    void tripleDesRoundTripGivesBackTheFrame() throws Exception {
        String hex = CipherUtils.encryptTripleDes(FRAME, KEY);
        // 11 bytes encrypt to 32 hex characters, which is 16 bytes, or two 8-byte blocks after
        // padding.
        assertEquals(32, hex.length());
        assertArrayEquals(FRAME, CipherUtils.hexToBytes(CipherUtils.decryptTripleDes(CipherUtils.hexToBytes(hex), KEY)));
        assertEquals(hex, CipherUtils.encryptTripleDesHex(CipherUtils.bytesToHex(FRAME), KEY));
        assertEquals(CipherUtils.bytesToHex(FRAME), CipherUtils.decryptTripleDesHex(hex, KEY));
    }

    @Test
    void desRoundTripAndHexHelpers() throws Exception {
        byte[] enc = CipherUtils.encryptDes("recarga", "clave123");
        assertEquals(8, enc.length);
        assertEquals("recarga", CipherUtils.decryptDes(enc, "clave123"));
        String texto = CipherUtils.encryptDesToString("recarga", "clave123");
        // The string form, turned back into bytes as ISO-8859-1, decrypts to the UTF-16 bytes of
        // the text read in the default charset, so this path encrypts UTF-16 and not the plain
        // text.
        assertEquals(new String("recarga".getBytes("UTF-16")),
                CipherUtils.decryptDes(texto.getBytes(StandardCharsets.ISO_8859_1), "clave123"));
        assertEquals("00:7F:FF", CipherUtils.toColonHex(new byte[] {0, 0x7f, -1}));
        assertEquals("007fff", HexUtils.bytesToHex(CipherUtils.hexToBytes("007FFF")));
        assertEquals("414243", HexUtils.stringToHex(HexUtils.hexToString("414243")));
    }

    @Test
    void gzipOfLengthPrefixedFrameKeepsOnlyTheFrame() {
        byte[] packed = HexUtils.compress(FRAME);
        // The output starts with the gzip magic byte 0x1f.
        assertEquals(0x1f, packed[0] & 0xff);
        // Decompressing gives back only the first 7 bytes of FRAME, and an empty input gives null.
        assertArrayEquals(Arrays.copyOf(FRAME, 7), HexUtils.decompress(packed));
        assertEquals(null, HexUtils.compress(new byte[0]));
    }

    @Test
    void sha1OfKnownText() throws Exception {
        // The expected value is the SHA-1 of abc in lowercase hex.
        assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", Sha1Hash.hash("abc"));
    }
}
