/*
 * Part of the stand-in for the printer-management server: helpers on the stored Elements
 * (copies handed out, so the sessions never serialize a value while it changes; dotted paths).
 */
package standin;

import core.Element;
import core.ElementIterator;
import core.ListElem;
import core.MapElem;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

public final class Data {
    private Data() {
    }

    /** A deep copy of the value. */
    public static Element copy(Element value) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(bytes);
            out.writeObject(value);
            out.close();
            return (Element) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
        } catch (IOException | ClassNotFoundException e) {
            throw new IllegalStateException("cannot copy " + value, e);
        }
    }

    /** The strings of a list's children. */
    public static List<String> strings(Element list) {
        List<String> result = new ArrayList<String>();
        for (ElementIterator it = list.iterator(); it.hasNext();)
            result.add(it.next().stringValue());
        return result;
    }

    public static ListElem list(Iterable<String> values) {
        ListElem list = new ListElem();
        for (String v : values)
            list.add(v);
        return list;
    }

    /** The value at the dotted path below root ("" for root itself). */
    public static Element get(Element root, String path) throws StandInException {
        Element e = root;
        if (path.isEmpty())
            return e;
        for (String part : path.split("\\.")) {
            if (!e.hasChild(part))
                throw new StandInException("no value " + path);
            e = e.getChild(part);
        }
        return e;
    }

    /** Sets the value at the dotted path below root, making the maps on the way. */
    public static void put(Element root, String path, Element value) throws StandInException {
        String[] parts = path.split("\\.");
        Element e = root;
        for (int i = 0; i < parts.length - 1; i++) {
            if (!e.hasChild(parts[i]))
                e.addChild(parts[i], new MapElem());
            e = e.getChild(parts[i]);
        }
        String last = parts[parts.length - 1];
        if (e instanceof ListElem) {
            try {
                ((ListElem) e).setChild(Integer.parseInt(last), value);
            } catch (RuntimeException ex) {
                throw new StandInException("no entry " + path);
            }
        } else if (e instanceof MapElem) {
            e.addChild(last, value);
        } else {
            throw new StandInException("cannot set " + path);
        }
    }
}
