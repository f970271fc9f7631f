// Stand-in for the Decoder.BASE64Encoder class (not served by any registry): Base64 text of
// bytes, handed on to java.util.Base64.
package Decoder;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class BASE64Encoder {
    public String encode(byte[] data) {
        return new String(Base64.getEncoder().encode(data), StandardCharsets.US_ASCII);
    }
}
