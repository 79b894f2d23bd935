package si.quasara.smartcard.exception;

/**
 * No card is in the reader, or the card is not a cash-register card.
 */
public class NoCardException extends MgSmartCardException {
    public NoCardException() {
    }

    public NoCardException(String message, Throwable cause) {
        super(message, cause);
    }
}
