package messaging;

/**
 * An error envelope: the other side answered a method call with an error.
 */
public class CallException extends RuntimeException {
    public final String code;
    public final Object details;

    public CallException(String code, String message, Object details) {
        super(message);
        this.code = code;
        this.details = details;
    }
}
