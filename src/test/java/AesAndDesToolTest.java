/*
 * Tests the conversion between the DES form made by Hex (uppercase hex) and the AES form made by
 * Aes_plus_C ("S" plus lowercase hex), both through AesAndDesTool's main and by calling the two
 * classes directly. convert captures what main prints by swapping System.out, and the tests then
 * check the printed form by decrypting it or converting it back. The last test feeds forms that
 * are badly formed or made with the other cipher, and expects IllegalArgumentException each time.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class AesAndDesToolTest {

    // runs AesAndDesTool as its main does and returns the last line it printed
    private String convert(String form, String toFlag) {
        PrintStream out = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buf, true));
        try {
            AesAndDesTool.main(new String[] {form, toFlag});
        } finally {
            // Restored in finally, so a main that throws does not leave later tests writing into
            // the buffer.
            System.setOut(out);
        }
        // The converted form is taken as the last printed line, after trimming the trailing
        // newline.
        String[] lines = buf.toString().trim().split("\n");
        return lines[lines.length - 1];
    }

    @Test
    public void desFormToAes() {
        String aes = convert(Hex.encrypt("rep0rter"), "AES");
        // An 8-byte UTF-8 text pads to one 16-byte AES block, so the form is "S" and 32 lowercase
        // hex digits.
        assertTrue(aes.matches("S[0-9a-f]{32}"));
        assertEquals("rep0rter", new Aes_plus_C().aesDecrypt(aes));
    }

    @Test
    public void aesFormBackToDes() {
        String des = Hex.encrypt("rep0rter");
        assertEquals(des, convert(convert(des, "AES"), "DES"));
    }

    @Test
    public void emptyAndNonAsciiTextsConvertBothWays() {
        Aes_plus_C aes = new Aes_plus_C();
        // An empty form is expected to decode to empty text, while encrypting empty text still
        // yields one full padding block.
        assertEquals("", Hex.desDecrypt(""));
        assertEquals("", aes.aesDecrypt(aes.aesEncrypt("")));
        assertEquals("", Hex.desDecrypt(Hex.encrypt("")));
        String text = "口令Grüße|~";
        assertEquals(text, Hex.desDecrypt(Hex.encrypt(text)));
        assertEquals(text, aes.aesDecrypt(aes.aesEncrypt(text)));
    }

    @Test
    public void malformedFormsThrow() {
        String des = Hex.encrypt("rep0rter");
        String aes = new Aes_plus_C().aesEncrypt("rep0rter");
        // In order: odd-length hex, non-hex letters, one valid-hex block that this key did not
        // produce, the first block of a real form with its last byte changed, and an AES
        // ciphertext given to DES.
        String[] badDes = {"ABC", "ABCDEFGX", "ABCDEF01", des.substring(0, 14) + "00", aes.substring(1)};
        for (int i = 0; i < badDes.length; i++) {
            try {
                Hex.desDecrypt(badDes[i]);
                fail("accepted " + badDes[i]);
            } catch (IllegalArgumentException e) {
                assertTrue(e.getMessage() != null);
            }
        }
        // In order: the AES form without its flag, a DES form under the flag, and an odd-length
        // hex body.
        String[] badAes = {aes.substring(1), "S" + des, aes + "0"};
        for (int i = 0; i < badAes.length; i++) {
            try {
                new Aes_plus_C().aesDecrypt(badAes[i]);
                fail("accepted " + badAes[i]);
            } catch (IllegalArgumentException e) {
                assertTrue(e.getMessage() != null);
            }
        }
    }
}
