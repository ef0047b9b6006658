/*
 * A NumberElem holding the given int boxed as an Integer.
 */
package core;

public class IntegerElem extends NumberElem {
    public IntegerElem(int value) {
        super(Integer.valueOf(value));
    }
}
