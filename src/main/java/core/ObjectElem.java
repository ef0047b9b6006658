package core;

/** Holds a serializable Java object, such as a Point, a Dimension or a byte array. */
public class ObjectElem extends Element {
    private final Object _value;

    public ObjectElem(Object value) {
        _value = value;
    }

    public Object objectValue() {
        return _value;
    }

    public String stringValue() {
        return String.valueOf(_value);
    }
}
