// Stand-in for the Oracle driver's oracle.sql.BLOB, which works only on a connection to an Oracle
// server: only the binary output stream, written from the start of the LOB.
package oracle.sql;

import java.io.OutputStream;
import java.sql.Blob;
import java.sql.SQLException;

/**
 * Abstract here, whereas the driver's BLOB is concrete.
 */
public abstract class BLOB implements Blob {

  public OutputStream getBinaryOutputStream() throws SQLException {
    return setBinaryStream(1);
  }
}
