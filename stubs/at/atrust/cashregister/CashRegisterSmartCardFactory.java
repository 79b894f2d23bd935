// Stand-in for A-Trust's cash-register card library, which no registry serves: it drives the
// card with the ISO 7816-4 commands of the signature application.
package at.atrust.cashregister;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.smartcardio.Card;
import javax.smartcardio.CardChannel;
import javax.smartcardio.CardException;
import javax.smartcardio.CommandAPDU;
import javax.smartcardio.ResponseAPDU;

public class CashRegisterSmartCardFactory {
    private static final byte[] AID = {(byte) 0xD0, 0x40, 0x00, 0x00, 0x17, 0x00, 0x12, 0x01};

    /**
     * Selects the signature application on the card.
     *
     * @throws SmartCardException if the card does not hold it or does not answer
     */
    public static ICashRegisterSmartCard createInstance(Card card) throws SmartCardException {
        final CardChannel channel = card.getBasicChannel();
        transmit(channel, new CommandAPDU(0x00, 0xA4, 0x04, 0x00, AID));
        return new ICashRegisterSmartCard() {
            private X509Certificate certificate;

            public byte[] doSignatur(byte[] digest, String pin) throws SmartCardException {
                transmit(channel, new CommandAPDU(0x00, 0x20, 0x00, 0x81,
                        pin.getBytes(StandardCharsets.US_ASCII)));
                return transmit(channel, new CommandAPDU(0x00, 0x2A, 0x9E, 0x9A, digest, 256));
            }

            public X509Certificate getCertificate() throws SmartCardException {
                if (certificate != null) {
                    return certificate;
                }
                byte[] der = transmit(channel, new CommandAPDU(0x00, 0xB0, 0x81, 0x00, 65536));
                try {
                    certificate = (X509Certificate) CertificateFactory.getInstance("X.509")
                            .generateCertificate(new ByteArrayInputStream(der));
                    return certificate;
                } catch (CertificateException e) {
                    throw new SmartCardException(e.getMessage());
                }
            }

            public String getCertificateSerialHex() throws SmartCardException {
                return getCertificate().getSerialNumber().toString(16).toUpperCase();
            }
        };
    }

    private static byte[] transmit(CardChannel channel, CommandAPDU command) throws SmartCardException {
        try {
            ResponseAPDU response = channel.transmit(command);
            if (response.getSW() != 0x9000) {
                throw new SmartCardException(String.format("Card answered %04X", response.getSW()));
            }
            return response.getData();
        } catch (CardException e) {
            throw new SmartCardException(e.getMessage());
        }
    }
}
