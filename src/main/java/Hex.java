import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.HexFormat;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/*
 * 功能：口令的DES形式，即DES/ECB/PKCS5Padding密文的大写十六进制
 * */
public class Hex {
    // the project's own DES key
    private static final byte[] DES_KEY = HexFormat.of().parseHex("9224566a9f86f422");

    public static String encrypt(String str) {
        byte[] data = crypt("DES", DES_KEY, Cipher.ENCRYPT_MODE, str.getBytes(StandardCharsets.UTF_8));
        return HexFormat.of().withUpperCase().formatHex(data);
    }

    /**
     * Throws IllegalArgumentException when str is not hex text or not a DES form of this key.
     */
    public static String desDecrypt(String str) {
        byte[] data = crypt("DES", DES_KEY, Cipher.DECRYPT_MODE, HexFormat.of().parseHex(str));
        return new String(data, StandardCharsets.UTF_8);
    }

    /**
     * ECB with PKCS5 padding and no IV, so the same text always gives the same form. Also used by
     * Aes_plus_C.
     */
    static byte[] crypt(String algorithm, byte[] key, int mode, byte[] data) {
        try {
            Cipher cipher = Cipher.getInstance(algorithm + "/ECB/PKCS5Padding");
            cipher.init(mode, new SecretKeySpec(key, algorithm));
            return cipher.doFinal(data);
        } catch (GeneralSecurityException e) {
            throw new IllegalArgumentException(algorithm + " conversion failed: " + e.getMessage());
        }
    }
}
