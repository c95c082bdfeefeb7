/*
 * Looks up the ibase settings from the ibase resource bundle, which is loaded once when the class
 * initialises and then kept. getProperty collects the naming entries for an InitialContext.
 */
package ibase.system.config;

import java.util.Properties;
import java.util.ResourceBundle;

/**
 * The ibase settings of ibase.properties; a Java system property of the same name overrides an
 * entry.
 */
public class AppConnectParm {

    private static final ResourceBundle SETTINGS = ResourceBundle.getBundle("ibase");

    /** The setting's value, or null when it is not set. */
    public static String getSetting(String name) {
        // The bundle's value serves only as the default of System.getProperty, so -Durl=x beats a
        // url entry in the file, and a name found in neither gives null.
        return System.getProperty(name, SETTINGS.containsKey(name) ? SETTINGS.getString(name) : null);
    }

    /** The JNDI environment for InitialContext: the java.naming.* settings. */
    public Properties getProperty() {
        Properties environment = new Properties();
        for (String name : SETTINGS.keySet()) {
            if (name.startsWith("java.naming.")) {
                // Goes through getSetting rather than the bundle, so system property overrides
                // also apply to the naming entries.
                environment.put(name, getSetting(name));
            }
        }
        return environment;
    }
}
