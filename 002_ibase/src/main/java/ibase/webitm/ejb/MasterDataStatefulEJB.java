/*
 * Builds the XML of a transaction by visiting its forms in number order. For each form, DWFactory
 * loads the metadata, a prepared SELECT runs on the form's table against the first key column, and
 * each row becomes a DetailN element appended to a single DocumentRoot. All the forms share one
 * Driver connection, which is only read and then closed. E12GenericUtility serialises the result
 * without an XML declaration.
 */
package ibase.webitm.ejb;

import ibase.system.config.ConnDriver;
import ibase.utility.E12GenericUtility;
import ibase.webitm.utility.DWFactory;
import ibase.webitm.utility.DWObject;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class MasterDataStatefulEJB {

    /**
     * The transaction's current data as XML text: a DocumentRoot element holding, for each form 1
     * to formCount, one DetailN element a row of the form's table whose first key column equals
     * tranId, with one child element a column. A form's metadata is objName + formType + its
     * number; the first of the colon-joined header key types says how tranId is bound. The other
     * arguments are not read.
     */
    public String getXMLFromDBForEdit(String objName, String formType, int formCount, String tranId,
            String headerPKFieldTypes, String xtraParams, String selectedRows, String refSer, String userId) throws Exception {
        E12GenericUtility genericUtility = new E12GenericUtility();
        Document dom = genericUtility.parseString("<DocumentRoot/>");
        DWFactory dwFactory = new DWFactory();
        try (Connection conn = new ConnDriver().getConnectDB("Driver")) {
            for (int formNo = 1; formNo <= formCount; formNo++) {
                DWObject dwObject = dwFactory.getDataWindow(objName + formType + formNo);
                // The table and column names come from the metadata file and are joined into the
                // SQL text; only tranId is bound as a parameter.
                String sql = "SELECT * FROM " + dwObject.getTableName() + " WHERE " + dwObject.getPrimaryKeyColumnList().get(0) + " = ?";
                try (PreparedStatement pstmt = conn.prepareStatement(sql)) {
                    // With "Int:String", tranId is bound through Integer.parseInt, so "SO0001"
                    // would throw NumberFormatException; a type list that does not start with Int
                    // binds the string.
                    if (headerPKFieldTypes.startsWith("Int")) {
                        pstmt.setInt(1, Integer.parseInt(tranId));
                    } else {
                        pstmt.setString(1, tranId);
                    }
                    try (ResultSet rs = pstmt.executeQuery()) {
                        ResultSetMetaData rsmd = rs.getMetaData();
                        while (rs.next()) {
                            // A form with no matching row adds nothing, and a form with several
                            // rows, such as order lines, adds one DetailN per row in the order the
                            // database returns them.
                            Element row = dom.createElement("Detail" + formNo);
                            for (int col = 1; col <= rsmd.getColumnCount(); col++) {
                                // Column labels become element names, so a label that is not a
                                // valid XML name throws DOMException.
                                Element column = dom.createElement(rsmd.getColumnLabel(col));
                                String value = rs.getString(col);
                                // SQL NULL becomes an empty element, which reads the same as an
                                // empty string.
                                column.setTextContent(value == null ? "" : value);
                                row.appendChild(column);
                            }
                            dom.getDocumentElement().appendChild(row);
                        }
                    }
                }
            }
        }
        return genericUtility.serializeDom(dom);
    }
}
