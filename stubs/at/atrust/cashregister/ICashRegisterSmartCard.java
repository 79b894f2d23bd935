// Stand-in for A-Trust's cash-register card library, which no registry serves.
package at.atrust.cashregister;

import java.security.cert.X509Certificate;

public interface ICashRegisterSmartCard {
    byte[] doSignatur(byte[] digest, String pin) throws SmartCardException;

    X509Certificate getCertificate() throws SmartCardException;

    String getCertificateSerialHex() throws SmartCardException;
}
