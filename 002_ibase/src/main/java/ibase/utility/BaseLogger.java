/*
 * Writes messages to the java.util.logging logger named ibase, prefixed with the user id in
 * brackets when a UserInfoBean is given.
 */
package ibase.utility;

import java.util.logging.Level;
import java.util.logging.Logger;

/** The ibase log: level "0" for errors, the higher levels for detail. */
public class BaseLogger {

    private static final Logger LOGGER = Logger.getLogger("ibase");

    public static void log(String level, UserInfoBean userInfo, Object source, String message) {
        String user = userInfo == null ? "" : "[" + userInfo.getLoginUserId() + "] ";
        // Any level but "0", null included, logs at FINE, which the default logging setup does not
        // print.
        LOGGER.log("0".equals(level) ? Level.WARNING : Level.FINE, user + message);
    }
}
