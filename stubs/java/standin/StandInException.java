/*
 * Stand-in for the printer-management server (it commands real printers over the network, so it
 * is not rebuilt here). A failed request: the client raises the exception of the request's kind.
 */
package standin;

public class StandInException extends Exception {
    public StandInException(String message) {
        super(message);
    }
}
