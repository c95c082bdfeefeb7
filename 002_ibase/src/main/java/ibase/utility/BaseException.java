/*
 * A checked exception that only carries another exception as its cause.
 */
package ibase.utility;

public class BaseException extends Exception {

    public BaseException(Exception cause) {
        super(cause);
    }
}
