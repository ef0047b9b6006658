/*
 * Stand-in for the printer-management server. One object the client names by id: it answers
 * method calls and the data paths below its id.
 */
package standin;

import core.Element;
import core.ListElem;

public interface ServerObject {
    Element call(Session session, String method, ListElem args) throws StandInException;

    /** The value at the path below this object ("" for the object itself). */
    default Element getData(Session session, String path) throws StandInException {
        throw new StandInException("no data " + path);
    }

    default void setData(Session session, String path, Element value) throws StandInException {
        throw new StandInException("cannot set " + path);
    }
}
