/*
 * Stand-in for the printer-management server. One rule the client calls by name.
 */
package standin;

import core.Element;
import core.ListElem;

public interface Rule {
    Element call(Session session, ListElem args) throws StandInException;
}
