package messaging;

import java.util.Map;

/**
 * A call by method name, with its arguments: null, one value, or a map of named values.
 */
public final class MethodCall {
    public final String method;
    public final Object arguments;

    public MethodCall(String method, Object arguments) {
        this.method = method;
        this.arguments = arguments;
    }

    /**
     * The named argument, or null when there is none; arguments that are not a map throw
     * ClassCastException.
     */
    public Object argument(String key) {
        if (arguments == null) {
            return null;
        }
        return ((Map<?, ?>) arguments).get(key);
    }
}
