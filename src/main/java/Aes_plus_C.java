import java.nio.charset.StandardCharsets;
import java.util.HexFormat;

import javax.crypto.Cipher;

/*
 * 功能：口令的AES形式，即"S"加上AES/ECB/PKCS5Padding密文的小写十六进制
 * */
public class Aes_plus_C {
    // the aesFlag of AesDesTool, which tells the AES form from the DES form
    private static final String AES_FLAG = "S";
    // the project's own AES-128 key
    private static final byte[] AES_KEY = HexFormat.of().parseHex("93a8458a154dd4c8a77a7b5e83c6806d");

    public String aesEncrypt(String str) {
        byte[] data = Hex.crypt("AES", AES_KEY, Cipher.ENCRYPT_MODE, str.getBytes(StandardCharsets.UTF_8));
        return AES_FLAG + HexFormat.of().formatHex(data);
    }

    /**
     * Takes the whole AES form, flag included. Throws IllegalArgumentException when it is not one.
     */
    public String aesDecrypt(String str) {
        if (!str.startsWith(AES_FLAG)) {
            throw new IllegalArgumentException("Not an AES form: " + str);
        }
        byte[] data = Hex.crypt("AES", AES_KEY, Cipher.DECRYPT_MODE,
                HexFormat.of().parseHex(str.substring(AES_FLAG.length())));
        return new String(data, StandardCharsets.UTF_8);
    }
}
