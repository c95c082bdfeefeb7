/*
 * A checked BaseException that carries only its cause.
 */
package ibase.webitm.utility;

import ibase.utility.BaseException;

public class ITMException extends BaseException {

    public ITMException(Exception cause) {
        super(cause);
    }
}
