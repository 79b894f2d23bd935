package si.quasara.smartcard.exception;

/**
 * Base of the checked exceptions thrown by the smart card library.
 */
public class MgSmartCardException extends Exception {
    public MgSmartCardException() {
    }

    public MgSmartCardException(String message) {
        super(message);
    }

    public MgSmartCardException(String message, Throwable cause) {
        super(message, cause);
    }
}
