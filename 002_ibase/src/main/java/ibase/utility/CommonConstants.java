/*
 * Holds shared constants; JBOSSHOME reads jboss.home.dir once, when the class initialises, and
 * falls back to ".".
 */
package ibase.utility;

public class CommonConstants {

    /** The workflow database's logical name, for ConnDriver. */
    public static final String WRKFLW_DB = "WRKFLW";

    /** The application server's home folder. */
    public static final String JBOSSHOME = System.getProperty("jboss.home.dir", ".");
}
