package si.quasara.smartcard;

import at.atrust.cashregister.CashRegisterSmartCardFactory;
import at.atrust.cashregister.ICashRegisterSmartCard;
import at.atrust.cashregister.SmartCardException;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;

import javax.smartcardio.Card;
import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.TerminalFactory;

import si.quasara.smartcard.exception.MgSmartCardException;
import si.quasara.smartcard.exception.NoCardException;
import si.quasara.smartcard.exception.NoReaderException;
import si.quasara.smartcard.exception.SigningException;
import si.quasara.smartcard.exception.SigningResult;

/**
 * Smart card reader and connector library.
 */
public class SmartCardSigner {
    /**
     * Returned by getCertificateSerialHex when the reader or card cannot be reached, instead of an
     * exception.
     */
    private static final String FAILED_CARD_SERIAL_NUMBER = "FFFFFF";

    private static SmartCardSigner instance;

    private CardTerminal reader;

    /**
     * The signer is created on the first call, and later calls return that same instance.
     */
    public static SmartCardSigner getInstance() {
        if (instance == null) {
            instance = new SmartCardSigner();
        }
        return instance;
    }

    /**
     * Detects a smart card reader and initializes the signer for signing operations.
     */
    private SmartCardSigner() {
        // A missing reader only prints a trace here. The reader stays null, and sign and
        // getCertificateSerialHex retry the lookup on each call.
        try {
            init();
        } catch (MgSmartCardException e) {
            e.printStackTrace();
        }
    }

    /**
     * Signs data with signature certificate private key.
     *
     * @param data data to be signed
     * @param pin  smart card PIN
     * @return signing results encapsulated in {@link SigningResult}
     * @throws SigningException if any error occurs in data signing process
     */
    public SigningResult sign(String data, String pin) throws SigningException {
        try {
            // The text is encoded as UTF-8 before hashing, so the same text always yields the same
            // digest.
            return sign(getSha256Hash(data), pin);
        } catch (NoSuchAlgorithmException e) {
            throw new SigningException(e.getMessage(), e);
        }
    }

    /**
     * Signs hashed data with signature certificate private key.
     *
     * @param data data to be signed
     * @param pin  smart card PIN
     * @return signing results encapsulated in {@link SigningResult}
     * @throws SigningException if any error occurs in data signing process
     */
    public SigningResult sign(byte[] data, String pin) throws SigningException {
        try {
            // The reader is looked up again only while none has been found. Once set, it is reused
            // on every later call.
            if (!isReady()) {
                init();
            }

            // A fresh card connection is opened on every call.
            ICashRegisterSmartCard smartCard = getSmartCard(reader);

            // Arguments are evaluated in order: signature first, then certificate, then serial.
            return new SigningResult(
                    smartCard.doSignatur(data, pin),
                    smartCard.getCertificate(),
                    smartCard.getCertificateSerialHex());
        } catch (Exception e) {
            // Every failure, including a missing reader or card, reaches callers as
            // SigningException.
            throw new SigningException(e.getMessage(), e);
        }
    }

    public String getCertificateSerialHex() {
        try {
            if (!isReady()) {
                init();
            }

            ICashRegisterSmartCard smartCard = getSmartCard(reader);

            return smartCard.getCertificateSerialHex();
        } catch (Exception e) {
            // Failures are printed, not thrown, so callers receive FAILED_CARD_SERIAL_NUMBER
            // instead.
            e.printStackTrace();
        }

        return FAILED_CARD_SERIAL_NUMBER;
    }

    private void init() throws NoReaderException, NoCardException {
        reader = getSmartCardReader();
    }

    private boolean isReady() {
        return reader != null;
    }

    /**
     * Calculates a SHA-256 digest of given data.
     *
     * @param data data to be hashed
     * @return hashed data bytes
     * @throws NoSuchAlgorithmException if no appropriate algorithm is installed
     */
    private byte[] getSha256Hash(String data) throws NoSuchAlgorithmException {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        return digest.digest(data.getBytes(Charset.forName("UTF-8")));
    }

    /**
     * Tries to get a smart card instance from the given smart card reader provided by system libraries.
     *
     * @param reader smart card reader
     * @return smart card instance for data signing operations
     * @throws NoCardException if card is not inserted into the reader or there is an error related to card detection
     *                         or smart card initialization
     */
    private ICashRegisterSmartCard getSmartCard(CardTerminal reader) throws NoCardException {
        try {
            // A null reader and an absent card both give a NoCardException without a message.
            if (reader == null || !reader.isCardPresent()) {
                throw new NoCardException();
            }
            // The "*" argument lets the terminal choose any protocol the card supports.
            Card card = reader.connect("*");
            return CashRegisterSmartCardFactory.createInstance(card);

        } catch (CardException e) {
            throw new NoCardException(e.getMessage(), e);
        } catch (SmartCardException e) {
            throw new NoCardException(e.getMessage(), e);
        }
    }

    /**
     * Finds a PC/SC compatible smart card reader with a help of libraries present on the system.
     *
     * @return a reference to a found smart card reader
     * @throws NoReaderException if such reader is not found
     */
    private CardTerminal getSmartCardReader() throws NoReaderException {
        try {
            // NoSuchAlgorithmException from this call means no PC/SC implementation is available.
            TerminalFactory terminalFactory = TerminalFactory.getInstance("PC/SC", null);

            List<CardTerminal> terminals = terminalFactory.terminals().list();

            // Only the first listed reader is used, and any other attached readers are ignored.
            if (terminals == null || terminals.isEmpty()) {
                throw new NoReaderException("No PC/SC compatible reader found. " +
                        "Check PC/SC library instalation or classpath.");
            } else {
                return terminals.get(0);
            }

        } catch (NoSuchAlgorithmException e) {
            throw new NoReaderException("No PC/SC compatible reader found. " +
                    "Check PC/SC library instalation or classpath.", e);
        } catch (CardException e) {
            throw new NoReaderException(e.getMessage(), e);
        }
    }
}
