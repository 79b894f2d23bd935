// Stand-in for A-Trust's cash-register card library, which no registry serves.
package at.atrust.cashregister;

public class SmartCardException extends Exception {
    public SmartCardException(String message) {
        super(message);
    }
}
