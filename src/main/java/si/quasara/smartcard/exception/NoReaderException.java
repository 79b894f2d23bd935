package si.quasara.smartcard.exception;

/**
 * No PC/SC service or smart card reader was found.
 */
public class NoReaderException extends MgSmartCardException {
    public NoReaderException(String message) {
        super(message);
    }

    public NoReaderException(String message, Throwable cause) {
        super(message, cause);
    }
}
