/*
 * Lists a business object's form numbers from OBJ_FORMS on the Driver database, binding the name
 * as a parameter. Its connection is opened and closed within the call. An unknown name gives an
 * empty list, not null.
 */
package ibase.webitm.ejb;

import ibase.system.config.ConnDriver;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;

public class DBAccessEJB {

    /** The forms of a business object from OBJ_FORMS: one entry, its FORM_NO, a form, in order. */
    public ArrayList<String> getObjFormsDetailList(String objName) throws Exception {
        ArrayList<String> forms = new ArrayList<>();
        try (Connection conn = new ConnDriver().getConnectDB("Driver");
                PreparedStatement pstmt = conn.prepareStatement("SELECT FORM_NO FROM OBJ_FORMS WHERE OBJ_NAME = ? ORDER BY FORM_NO")) {
            pstmt.setString(1, objName);
            try (ResultSet rs = pstmt.executeQuery()) {
                while (rs.next()) {
                    forms.add(rs.getString(1));
                }
            }
        }
        return forms;
    }
}
