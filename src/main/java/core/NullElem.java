/*
 * The single shared null value. Its object value is null, toString is empty while stringValue
 * still throws, and readResolve returns the one instance after deserialization.
 */
package core;

/** The null value. */
public class NullElem extends Element {
    private static final NullElem INSTANCE = new NullElem();

    private NullElem() {
    }

    public static Element getInstance() {
        return INSTANCE;
    }

    public Object objectValue() {
        return null;
    }

    public String toString() {
        return "";
    }

    private Object readResolve() {
        return INSTANCE;
    }
}
