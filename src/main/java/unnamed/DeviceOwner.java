package unnamed;

import java.util.Map;

import org.json.JSONObject;

/**
 * Three roles in one class: a method call (method and arguments), a toString helper that prints
 * Name{a=1, b=2}, and the holder of a listener.
 */
public final class DeviceOwner {
    public final Object method;
    public final Object arguments;
    public Object listener;
    private final StringBuilder text;
    private int count;

    public DeviceOwner(String method, Object arguments) {
        this.method = method;
        this.arguments = arguments;
        this.text = null;
    }

    public DeviceOwner(Object subject) {
        this.method = null;
        this.arguments = null;
        this.text = new StringBuilder(subject.getClass().getSimpleName()).append('{');
    }

    /**
     * The value of one argument when the arguments are a Map or a JSONObject; otherwise null.
     */
    public final Object argument(String key) {
        if (arguments instanceof Map) {
            return ((Map) arguments).get(key);
        }
        if (arguments instanceof JSONObject) {
            return ((JSONObject) arguments).opt(key);
        }
        return null;
    }

    public final void add(Object value, String name) {
        if (count++ > 0) {
            text.append(", ");
        }
        text.append(name).append('=').append(value);
    }

    @Override
    public final String toString() {
        return text == null ? super.toString() : text.toString() + '}';
    }
}
