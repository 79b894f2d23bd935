/*
 * Converts byte arrays to Base64 text with the JAXB DatatypeConverter.
 */
package si.quasara.smartcard;

import javax.xml.bind.DatatypeConverter;

public class Base64Utils {
    public static String encode(byte[] data) {
        return DatatypeConverter.printBase64Binary(data);
    }
}
