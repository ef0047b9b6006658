package core;

/** One key and its value, as a getData result lists them. */
public class OneMapElem extends Element {
    private final String _key;
    private final Element _value;

    public OneMapElem(String key, Element value) {
        _key = key;
        _value = value;
    }

    public String getKey() {
        return _key;
    }

    public Object value() {
        return _value;
    }

    public ElementIterator iterator() {
        return _value.iterator();
    }

    public String stringValue() {
        return _value.stringValue();
    }
}
