/*
 * Holds what one signing produced: the raw signature bytes, the card's X.509 certificate and that
 * certificate's serial as hex text. The constructor stores the array reference as given and
 * getSignature hands back that same array. getSignatureBase64 encodes it through Base64Utils on
 * each call.
 */
package si.quasara.smartcard.exception;

import java.security.cert.X509Certificate;

import si.quasara.smartcard.Base64Utils;

/**
 * The signature with the certificate of the card that made it and that certificate's serial.
 */
public class SigningResult {
    private final byte[] signature;
    private final X509Certificate certificate;
    private final String certificateSerialHex;

    public SigningResult(byte[] signature, X509Certificate certificate, String certificateSerialHex) {
        this.signature = signature;
        this.certificate = certificate;
        this.certificateSerialHex = certificateSerialHex;
    }

    public byte[] getSignature() {
        return signature;
    }

    public X509Certificate getCertificate() {
        return certificate;
    }

    public String getCertificateSerialHex() {
        return certificateSerialHex;
    }

    public String getSignatureBase64() {
        return Base64Utils.encode(signature);
    }
}
