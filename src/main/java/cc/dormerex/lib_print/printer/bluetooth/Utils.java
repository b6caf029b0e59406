/*
 * Turns base64 print data into bytes, optionally re-encoding UTF-8 text as GB18030.
 */
package cc.dormerex.lib_print.printer.bluetooth;

import Decoder.BASE64Decoder;

import android.os.Build;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class Utils {

    public static byte[] dataToByte(String data, String subName, Boolean covertToGBK) throws Exception {
        byte[] target;
        // API 26 and up uses java.util.Base64's basic decoder; older versions use the
        // BASE64Decoder library.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            target = Base64.getDecoder().decode(data);
        } else {
            BASE64Decoder decoder = new BASE64Decoder();
            target = decoder.decodeBuffer(data);
        }
        // covertToGBK is unboxed, so it must not be null, and subName is read only when conversion
        // is on. A Chinese character that takes 3 bytes in UTF-8 comes out as 2 bytes.
        if (covertToGBK && !subName.equals("CB")) {
            String text = new String(target, StandardCharsets.UTF_8);
            return text.getBytes("GB18030");
        }
        return target;
    }
}
