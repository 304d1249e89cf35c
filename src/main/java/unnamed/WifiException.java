/*
 * Checked exception for the Wi-Fi code; buildConfiguration wraps reflection errors in it, and
 * connect turns it into a failure callback.
 */
package unnamed;

public class WifiException extends Exception {

    private static final long serialVersionUID = 1L;

    public WifiException() {
        super();
    }

    public WifiException(String detailMessage) {
        super(detailMessage);
    }

    public WifiException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

    public WifiException(Throwable throwable) {
        super(throwable);
    }

}
