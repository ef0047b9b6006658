/*
 * A text server value returned as given; two are equal when their strings are equal, case
 * included, and hash alike.
 */
package core;

public class StringElem extends Element {
    private final String _value;

    public StringElem(String value) {
        _value = value;
    }

    public String stringValue() {
        return _value;
    }

    public boolean equals(Object o) {
        return o instanceof StringElem && _value.equals(((StringElem) o)._value);
    }

    public int hashCode() {
        return _value.hashCode();
    }
}
