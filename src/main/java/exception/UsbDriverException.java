package exception;

/**
 * A driver call that cannot reach the chip, such as a write before setChipInformation.
 */
public class UsbDriverException extends Exception {
    public UsbDriverException(String message) {
        super(message);
    }
}
