// Stand-in for the Decoder.BASE64Decoder class (not served by any registry): bytes of Base64
// text, handed on to java.util.Base64's MIME decoder so that line breaks are accepted.
package Decoder;

import java.util.Base64;

public class BASE64Decoder {
    public byte[] decodeBuffer(String text) {
        return Base64.getMimeDecoder().decode(text);
    }
}
