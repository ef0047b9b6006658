/*
 * A boolean server value with the text "true" or "false"; two are equal when their values match,
 * hashing to 1 or 0.
 */
package core;

public class BooleanElem extends Element {
    private final boolean _value;

    public BooleanElem(boolean value) {
        _value = value;
    }

    public boolean booleanValue() {
        return _value;
    }

    public String stringValue() {
        return Boolean.toString(_value);
    }

    public boolean equals(Object o) {
        return o instanceof BooleanElem && _value == ((BooleanElem) o)._value;
    }

    public int hashCode() {
        return _value ? 1 : 0;
    }
}
