/*
 * A numeric server value whose text is the Number's toString; equality uses Number.equals, so
 * Integer 1 and Double 1.0 are not equal.
 */
package core;

public class NumberElem extends Element {
    private final Number _value;

    public NumberElem(Number value) {
        _value = value;
    }

    public Number numberValue() {
        return _value;
    }

    public String stringValue() {
        return _value.toString();
    }

    public boolean equals(Object o) {
        return o instanceof NumberElem && _value.equals(((NumberElem) o)._value);
    }

    public int hashCode() {
        return _value.hashCode();
    }
}
