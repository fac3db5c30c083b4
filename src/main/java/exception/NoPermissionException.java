package exception;

/**
 * The user has not yet allowed the app to use the USB device.
 */
public class NoPermissionException extends Exception {
    public NoPermissionException(String message) {
        super(message);
    }
}
