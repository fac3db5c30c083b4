package exception;

/**
 * Thrown by PortStateStore when no state is kept for a device and port.
 */
public class ChipStateException extends Exception {
    public ChipStateException(String message) {
        super(message);
    }
}
