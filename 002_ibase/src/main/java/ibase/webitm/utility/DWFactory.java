/*
 * Loads NAME.properties afresh on every call, with no cache, and wraps it in a DWObject; a missing
 * file throws FileNotFoundException.
 */
package ibase.webitm.utility;

import ibase.system.config.AppConnectParm;

import java.io.File;
import java.io.FileReader;
import java.io.Reader;
import java.util.Properties;

/** Reads a form's metadata from NAME.properties in the folder of the metadata.dir setting. */
public class DWFactory {

    public DWObject getDataWindow(String name) throws Exception {
        Properties metadata = new Properties();
        // With metadata.dir unset the parent is null, and the file is looked up relative to the
        // working folder.
        try (Reader in = new FileReader(new File(AppConnectParm.getSetting("metadata.dir"), name + ".properties"))) {
            metadata.load(in);
        }
        return new DWObject(metadata);
    }
}
