package si.quasara.smartcard.exception;

/**
 * Signing failed; the cause tells why.
 */
public class SigningException extends MgSmartCardException {
    public SigningException(String message, Throwable cause) {
        super(message, cause);
    }
}
