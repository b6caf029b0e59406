/*
 * Turns a string into the lower-case hex text of its MD5 digest.
 */
package cc.dormerex.lib_webview;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5Hepler {
    /**
     * The MD5 digest of the text's UTF-8 bytes, in lower-case hex.
     */
    public static String get(String text) throws NoSuchAlgorithmException {
        byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
        StringBuilder hex = new StringBuilder();
        for (byte b : digest) {
            // %02x pads each byte to two digits, so the result is always 32 characters; a negative
            // byte such as -1 is formatted unsigned, as "ff".
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}
