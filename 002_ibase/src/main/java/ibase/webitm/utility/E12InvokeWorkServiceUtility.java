/*
 * Validates its four inputs. It then reads from WF_PRC_DATA on the workflow database the distinct
 * process and instance pairs linked to the reference, and joins each pair into one id through
 * WorkflowProcessIdGenerator. Each id goes to UpdateWFDataUtility for a refresh. The lookup
 * connection is closed before any update runs. The answer is a JSON text with Status and, on
 * success, the list of updated ids.
 */
package ibase.webitm.utility;

import ibase.system.config.ConnDriver;
import ibase.utility.CommonConstants;
import ibase.utility.E12GenericUtility;
import ibase.wrkflw.utility.UpdateWFDataUtility;
import ibase.wrkflw.utility.WorkflowProcessIdGenerator;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;

import org.json.JSONObject;

public class E12InvokeWorkServiceUtility {

    /**
     * Refreshes the workflow data of each process instance of the reference (its WF_PRC_DATA rows
     * with that REF_SER and REF_ID) from the transaction, and answers a JSON text that names them.
     * A blank value is answered with a JSON error text, and nothing is changed. The sign-in service
     * issues and checks the token.
     */
    public String service(String objName, String refId, String refSer, String tokenId) throws Exception {
        JSONObject result = new JSONObject();
        for (String value : new String[] { tokenId, objName, refId, refSer }) {
            // checkNull trims, so a value of only spaces fails just as null does; the method
            // returns at the first failing value.
            if (E12GenericUtility.checkNull(value).isEmpty()) {
                return result.put("Status", "Error").put("message", "TOKEN_ID, OBJ_NAME, REF_ID and REF_SER are required").toString();
            }
        }
        ArrayList<String> prcInstIds = new ArrayList<>();
        try (Connection conn = new ConnDriver().getConnectDB(CommonConstants.WRKFLW_DB);
                PreparedStatement pstmt = conn.prepareStatement("SELECT DISTINCT PROCESS_ID, INSTANCE_ID FROM WF_PRC_DATA WHERE REF_SER = ? AND REF_ID = ?")) {
            pstmt.setString(1, refSer);
            pstmt.setString(2, refId);
            try (ResultSet rs = pstmt.executeQuery()) {
                while (rs.next()) {
                    prcInstIds.add(WorkflowProcessIdGenerator.getInstance().getProcessInstanceId(rs.getString(1), rs.getString(2)));
                }
            }
        }
        UpdateWFDataUtility updateWFDataUtility = new UpdateWFDataUtility();
        for (String prcInstId : prcInstIds) {
            // An exception from any update ends the loop and propagates; nothing here undoes the
            // updates already made.
            updateWFDataUtility.updateWFPrcData(prcInstId, objName, refId, refSer);
        }
        // Process SO_APPROVAL with instance 1 gives updated ["SO_APPROVAL_1"]; finding no instance
        // still answers Success, with an explanatory message added.
        result.put("Status", "Success").put("updated", prcInstIds);
        if (prcInstIds.isEmpty()) {
            result.put("message", "No workflow process instance runs on REF_SER " + refSer + ", REF_ID " + refId);
        }
        return result.toString();
    }
}
