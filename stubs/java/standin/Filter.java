/*
 * Part of the stand-in for the printer-management server: the filter language of folders, temp
 * folders and GetFilteredDevices. A filter is a list of terms in postfix order: comparisons
 * "property value OP" (EQUAL, GT, CONTAINSIPADDRESS), NOT, AND, OR, and the constants "true" and
 * "false". A property is a dotted path into the device's data, where "*" stands for every entry
 * of a list. Terms on "globals." properties come from other folder populations and hold for
 * every device. An empty filter holds for every device. In an EQUAL value "*" matches any run of
 * characters and "?" any one.
 */
package standin;

import core.Element;
import core.ElementIterator;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.regex.Pattern;

public final class Filter {
    private Filter() {
    }

    /** True when the device whose data is given passes the filter's terms. */
    public static boolean matches(Element terms, Element device) throws StandInException {
        Deque<Object> stack = new ArrayDeque<Object>();
        for (String term : Data.strings(terms)) {
            switch (term) {
                case "":
                    break;
                case "NOT":
                    stack.push(Boolean.valueOf(!truth(pop(stack))));
                    break;
                case "AND": {
                    boolean b = truth(pop(stack));
                    stack.push(Boolean.valueOf(truth(pop(stack)) && b));
                    break;
                }
                case "OR": {
                    boolean b = truth(pop(stack));
                    stack.push(Boolean.valueOf(truth(pop(stack)) || b));
                    break;
                }
                case "EQUAL":
                case "GT":
                case "CONTAINSIPADDRESS": {
                    String value = String.valueOf(pop(stack));
                    String property = String.valueOf(pop(stack));
                    stack.push(Boolean.valueOf(compare(device, property, term, value)));
                    break;
                }
                default:
                    stack.push(term);
            }
        }
        if (stack.isEmpty())
            return true;
        boolean result = truth(pop(stack));
        if (!stack.isEmpty())
            throw new StandInException("malformed filter " + Data.strings(terms));
        return result;
    }

    private static Object pop(Deque<Object> stack) throws StandInException {
        if (stack.isEmpty())
            throw new StandInException("malformed filter: an operator lacks its operands");
        return stack.pop();
    }

    private static boolean truth(Object value) throws StandInException {
        if (value instanceof Boolean)
            return ((Boolean) value).booleanValue();
        String s = (String) value;
        if (s.equalsIgnoreCase("true") || s.startsWith("globals."))
            return true;
        if (s.equalsIgnoreCase("false"))
            return false;
        throw new StandInException("not a condition: " + s);
    }

    private static boolean compare(Element device, String property, String op, String value) {
        if (property.startsWith("globals."))
            return true;
        List<Element> found = new ArrayList<Element>();
        values(device, property.split("\\."), 0, found);
        for (Element e : found) {
            String s;
            try {
                s = e.stringValue();
            } catch (RuntimeException ex) {
                continue;
            }
            switch (op) {
                case "EQUAL":
                    if (wildcardMatches(value, s))
                        return true;
                    break;
                case "GT":
                    try {
                        if (Double.parseDouble(s) > Double.parseDouble(value))
                            return true;
                    } catch (NumberFormatException ex) {
                        if (s.compareToIgnoreCase(value) > 0)
                            return true;
                    }
                    break;
                default:
                    if (containsAddress(value, s))
                        return true;
            }
        }
        return false;
    }

    /** True when the text equals the value, ignoring case and with the value's wildcards. */
    private static boolean wildcardMatches(String value, String s) {
        StringBuilder regex = new StringBuilder();
        for (String part : value.split("(?=[*?])|(?<=[*?])"))
            regex.append(part.equals("*") ? ".*" : part.equals("?") ? "." : Pattern.quote(part));
        return Pattern.compile(regex.toString(), Pattern.CASE_INSENSITIVE | Pattern.DOTALL).matcher(s).matches();
    }

    /** Collects the values at the path, "*" taking every child. */
    private static void values(Element e, String[] path, int i, List<Element> found) {
        if (i == path.length) {
            found.add(e);
        } else if (path[i].equals("*")) {
            for (ElementIterator it = e.iterator(); it.hasNext();)
                values(it.next(), path, i + 1, found);
        } else if (e.hasChild(path[i])) {
            values(e.getChild(path[i]), path, i + 1, found);
        }
    }

    /**
     * True when the address lies in the range: an address, an address with "*" for whole parts
     * ("10.0.*.*"), a network address ending in zeros ("10.0.5.0"), or a network "a/b" where b is
     * a mask length or a dotted mask.
     */
    public static boolean containsAddress(String range, String address) {
        long[] a = parse(address);
        if (a == null)
            return false;
        int slash = range.indexOf('/');
        if (slash >= 0) {
            long[] net = parse(range.substring(0, slash));
            String m = range.substring(slash + 1);
            long mask;
            if (m.indexOf('.') >= 0) {
                long[] dotted = parse(m);
                if (dotted == null)
                    return false;
                mask = value(dotted);
            } else {
                try {
                    int bits = Integer.parseInt(m.trim());
                    if (bits < 0 || bits > 32)
                        return false;
                    mask = bits == 0 ? 0 : (0xffffffffL << (32 - bits)) & 0xffffffffL;
                } catch (NumberFormatException e) {
                    return false;
                }
            }
            return net != null && (value(net) & mask) == (value(a) & mask);
        }
        String[] given = range.trim().split("\\.");
        if (given.length > 4 || given.length < 4 && !given[given.length - 1].equals("*"))
            return false;
        // Missing parts after a "*", and the zero parts at the end of a network address
        // ("10.3.5.0"), stand for every value.
        String[] parts = java.util.Arrays.copyOf(given, 4);
        for (int i = 3; i >= 0 && (parts[i] == null || parts[i].equals("0")); i--)
            parts[i] = "*";
        for (int i = 0; i < 4; i++) {
            if (parts[i].equals("*"))
                continue;
            try {
                if (Integer.parseInt(parts[i]) != a[i])
                    return false;
            } catch (NumberFormatException e) {
                return false;
            }
        }
        return true;
    }

    private static long[] parse(String address) {
        String[] parts = address.trim().split("\\.");
        if (parts.length != 4)
            return null;
        long[] result = new long[4];
        try {
            for (int i = 0; i < 4; i++) {
                result[i] = Integer.parseInt(parts[i]);
                if (result[i] < 0 || result[i] > 255)
                    return null;
            }
        } catch (NumberFormatException e) {
            return null;
        }
        return result;
    }

    private static long value(long[] a) {
        return (a[0] << 24) | (a[1] << 16) | (a[2] << 8) | a[3];
    }
}
