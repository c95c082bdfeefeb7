/*
 * Reads and writes per-transaction item attributes as JSON strings. Each public method opens its
 * own connection to the user's transaction database and looks up the item's type in ITEM by item
 * code. It then works either on TRANS_ITEM_ATTRIBUTES rows, identified by reference series,
 * reference id and item type, or on the PHY_ATTRIB_n and ATTRIB_FORMAT_n columns of that type's
 * ITEM_TYPE row. getAttributes returns numbered heading/value pairs, getAttributesFormat returns a
 * heading-to-format map, and saveAttributes accepts the numbered shape and updates or inserts rows
 * before one commit. Failures are rolled back and rethrown as ITMException, and resources are
 * released in each finally block.
 */
package ibase.webitm.ejb;

import ibase.ejb.CommonDBAccessEJB;
import ibase.system.config.ConnDriver;
import ibase.utility.BaseLogger;
import ibase.utility.E12GenericUtility;
import ibase.utility.UserInfoBean;
import ibase.webitm.utility.ITMException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds no fields, so every call is independent and brings its own connection and statements.
 */
public class ItemAttributesJB {

    /**
     * Returns a JSON string mapping attribute number to a one-entry object of heading to value, or
     * "{}" when the item or its type is not found. Saved rows are used first. Only when none of
     * them has a usable heading is the list built from the item type's PHY_ATTRIB_n headings, each
     * with an empty value. Example: saved rows (1,"Colour","Red") and (3,"Size",null) give
     * {"1":{"Colour":"Red"},"3":{"Size":""}}.
     */
    public String getAttributes(String refSer,String refId,String itemCode,
            UserInfoBean userInfo) throws Exception {

        BaseLogger.log("3", userInfo, null, "ItemAttributesJB.getAttributes()");

        String result = "";
        Connection con = null;
        PreparedStatement pstmt = null;
        ResultSet resultSet = null;

        try {
            String itemType = "";

            ConnDriver mConnDriver = new ConnDriver();
            con = mConnDriver.getConnectDB(userInfo.getTransDB());

            String itemSql = "SELECT ITEM_TYPE FROM ITEM WHERE ITEM_CODE = ?";

            pstmt = con.prepareStatement(itemSql);
            pstmt.setString(1, itemCode);

            resultSet = pstmt.executeQuery();

            // Only the first matching row is read; with no match itemType stays empty and the
            // method returns "{}".
            if (resultSet.next()) {
                itemType = resultSet.getString("ITEM_TYPE");
                BaseLogger.log("3", null, null, "ItemAttributesJB.getAttributes() ITEM_TYPE : [" + itemType + "]");
            }
            // The statement and result set are closed and nulled before their variables are
            // reused, so the finally block only closes what is still open.
            resultSet.close();
            resultSet = null;
            pstmt.close();
            pstmt = null;

            JSONObject itemAttribObj = new JSONObject();

            if (itemType != null && itemType.length() > 0) {

                String sql = "SELECT ATTRIB_HEADING, ATTRIB_VALUE, ATTRIB_NO FROM TRANS_ITEM_ATTRIBUTES WHERE REF_SER = ? AND REF_ID = ? AND ITEM_TYPE = ?";

                pstmt = con.prepareStatement(sql);

                // String concatenation turns a null argument into the text "null", which is what
                // gets bound.
                pstmt.setString(1, refSer + "");
                pstmt.setString(2, refId + "");
                pstmt.setString(3, itemType + "");

                resultSet = pstmt.executeQuery();

                while (resultSet.next()) {

                    JSONObject itemAttribSubObj = new JSONObject();

                    String attribheading = checkNull(resultSet.getString("ATTRIB_HEADING"));
                    String attribValue = checkNull(resultSet.getString("ATTRIB_VALUE"));
                    int attribNo = resultSet.getInt("ATTRIB_NO");

                    // Rows whose heading is empty, or the text "null" or "undefined", are skipped
                    // and never counted, so if every saved row is like that the fallback below
                    // still runs. A repeated ATTRIB_NO replaces the earlier entry under the same
                    // key.
                    if(attribheading != null && !"".equals(attribheading)){
                        itemAttribSubObj.put(attribheading, attribValue + "");

                        itemAttribObj.put(Integer.toString(attribNo), itemAttribSubObj);
                    }
                }
                resultSet.close();
                resultSet = null;
                pstmt.close();
                pstmt = null;
                // No saved attributes yet: fall back to the headings defined on the item type
                if (itemAttribObj.length() == 0){
                    CommonDBAccessEJB commonDBAccessEJB = new CommonDBAccessEJB();
                    // The type name is put into a quoted literal with single quotes doubled. An
                    // empty START_DYN_ATTR yields 0, meaning all attributes; a non-numeric value
                    // throws and ends in the catch block. Example: "3" keeps PHY_ATTRIB_3 and
                    // above and drops 1 and 2.
                    String startDynAttr = E12GenericUtility.checkNull(commonDBAccessEJB.getDBColumnValue("ITEM_TYPE", "START_DYN_ATTR", "WHERE ITEM_TYPE = '" + itemType.replace("'", "''") + "'", userInfo.getTransDB()));
                    BaseLogger.log("3", null, null, "ItemAttributesJB.getAttributes() START_DYN_ATTR index : [" + startDynAttr + "]");
                    int startDynamicIndex = startDynAttr.isEmpty() ? 0 : Integer.parseInt(startDynAttr);
                    BaseLogger.log("3", null, null, "ItemAttributesJB.getAttributes() startDynamicIndex : [" + startDynamicIndex + "]");
                    String selectQry="SELECT ATTRIBUTE.* FROM ITEM_TYPE ATTRIBUTE "
                                      +" WHERE ITEM_TYPE = ?";
                    pstmt = con.prepareStatement(selectQry);
                    pstmt.setString(1, itemType + "");
                    resultSet = pstmt.executeQuery();
                    ResultSetMetaData rsmd = resultSet.getMetaData();
                    int numberOfColumns = rsmd.getColumnCount();
                    // Only the first ITEM_TYPE row is used; with no row the result stays "{}".
                    if (resultSet != null && resultSet.next()){
                        // Output keys are renumbered from 1 in column order and do not carry the
                        // physical column number. Example: with index 0 and only PHY_ATTRIB_2 and
                        // PHY_ATTRIB_5 filled, they become keys "1" and "2".
                        int count=1;
                        for( int colCount=1 ; colCount <= numberOfColumns ; colCount++ ) {
                            JSONObject itemAttribSubObj = new JSONObject();
                            // Labels are upper-cased so the prefix test does not depend on the
                            // case the driver reports. The text after the last underscore must be
                            // numeric, or parseInt throws; PHY_ATTRIB_10 gives 10.
                            String colName = rsmd.getColumnLabel( colCount ).toUpperCase() ;
                            if(colName.startsWith("PHY_ATTRIB_")){
                                int lastIndex = colName.lastIndexOf('_');
                                String lastNumberStr = colName.substring(lastIndex + 1);
                                int phyAttrbNum = Integer.parseInt(lastNumberStr);
                                // A null heading is skipped; otherwise the heading becomes the key
                                // and its value starts empty.
                                if(resultSet.getString(colName) !=null && (startDynamicIndex == 0 || startDynamicIndex <= phyAttrbNum)){
                                    itemAttribSubObj.put(resultSet.getString(colName), "");
                                }
                            }
                            BaseLogger.log("1", userInfo, null, "ItemAttributesJB.getAttributes() itemAttribSubObj :[" + itemAttribSubObj.toString() + "]");
                            // Only a column that produced a heading uses up a number, so skipped
                            // columns leave no gaps.
                            if(itemAttribSubObj.length() > 0){
                                itemAttribObj.put(Integer.toString(count),itemAttribSubObj);
                                count++;
                            }
                        }
                    }
                }
            }

            result = itemAttribObj.toString();

            BaseLogger.log("3", null, null, "ItemAttributesJB.getAttributes() itemAttribObj : [" + result + "]");
        } catch (Exception e) {

            // Logs the full stack trace, then rolls back and closes the connection before
            // rethrowing.
            BaseLogger.log("3", null, null, "ItemAttributesJB.getAttributes() Exception : [" + E12GenericUtility.getStackTrace(e) + "]");

            try {
                if (con != null) {
                    con.rollback();
                    con.close();
                    con = null;
                }
            } catch (Exception catche) {
                // If rollback or close itself fails, the original exception's trace is printed and
                // the secondary message logged; the original is still the one wrapped and thrown.
                e.printStackTrace();
                BaseLogger.log("0", userInfo, null, "Exception inside getAttributes[" + catche.getMessage() + "]");
            }

            // Nulling con above means the finally block does not close the connection a second
            // time.
            throw new ITMException(e);
        } finally {

            // The statement, result set and connection are closed in that order, and only while
            // the connection is still set.
            if (con != null) {

                if (pstmt != null) {
                    pstmt.close();
                    pstmt = null;
                }

                if (resultSet != null) {
                    resultSet.close();
                    resultSet = null;
                }

                if (con != null) {
                    con.close();
                    con = null;
                }
            }
        }

        return result;
    }
    
    

    /**
     * Returns a JSON string mapping each attribute heading to its format, read only from the item
     * type's ATTRIB_FORMAT_n columns paired with PHY_ATTRIB_n; saved transaction rows are not
     * consulted. Keys are headings rather than numbers, so two columns with the same heading leave
     * the later one's format. Example: PHY_ATTRIB_4 "Width" with ATTRIB_FORMAT_4 "N" gives
     * {"Width":"N"}.
     */
    public String getAttributesFormat(String refSer,String refId,String itemCode,
            UserInfoBean userInfo) throws Exception {

        BaseLogger.log("3", userInfo, null, "ItemAttributesJB.getAttributesFormat()");

        String result = "";
        Connection con = null;
        PreparedStatement pstmt = null;
        ResultSet resultSet = null;

        try {
            String itemType = "";

            ConnDriver mConnDriver = new ConnDriver();
            con = mConnDriver.getConnectDB(userInfo.getTransDB());

            String itemSql = "SELECT ITEM_TYPE FROM ITEM WHERE ITEM_CODE = ?";

            pstmt = con.prepareStatement(itemSql);
            pstmt.setString(1, itemCode);

            resultSet = pstmt.executeQuery();

            if (resultSet.next()) {
                itemType = resultSet.getString("ITEM_TYPE");
                BaseLogger.log("3", null, null, "ItemAttributesJB.getAttributesFormat() ITEM_TYPE : [" + itemType + "]");
            }
            resultSet.close();
            resultSet = null;
            pstmt.close();
            pstmt = null;

            JSONObject itemAttribObj = new JSONObject();

            if (itemType != null && itemType.length() > 0) {
                CommonDBAccessEJB commonDBAccessEJB = new CommonDBAccessEJB();
                String startDynAttr = E12GenericUtility.checkNull(commonDBAccessEJB.getDBColumnValue("ITEM_TYPE", "START_DYN_ATTR", "WHERE ITEM_TYPE = '" + itemType.replace("'", "''") + "'", userInfo.getTransDB()));
                // Same start index rule as getAttributes: 0 keeps every number, otherwise only
                // numbers at or above it.
                int startDynamicIndex = startDynAttr.isEmpty() ? 0 : Integer.parseInt(startDynAttr);
                String selectQry="SELECT ATTRIBUTE.* FROM ITEM_TYPE ATTRIBUTE "
                                  +" WHERE ITEM_TYPE = ?";
                pstmt = con.prepareStatement(selectQry);
                pstmt.setString(1, itemType + "");
                resultSet = pstmt.executeQuery();
                ResultSetMetaData rsmd = resultSet.getMetaData();
                int numberOfColumns = rsmd.getColumnCount();
                // Only the first ITEM_TYPE row is read; without one the result is "{}".
                if (resultSet != null && resultSet.next()){
                    int count=1;
                    for( int colCount=1 ; colCount <= numberOfColumns ; colCount++ ) {
                        String colName = rsmd.getColumnLabel( colCount ).toUpperCase() ;
                        // Each ATTRIB_FORMAT_n column is paired with the PHY_ATTRIB_n heading
                        if(colName.startsWith("ATTRIB_FORMAT_")){
                            int lastIndex = colName.lastIndexOf('_');
                            String lastNumberStr = colName.substring(lastIndex + 1);
                            // A label with nothing after the last underscore is skipped; a
                            // non-numeric suffix makes parseInt throw.
                            if(!lastNumberStr.isEmpty()){
                                int phyAttrbNum = Integer.parseInt(lastNumberStr);
                                String attrName = "PHY_ATTRIB_" + phyAttrbNum;
                                // Reading PHY_ATTRIB_n by name requires that column in the row; if
                                // it is absent the driver throws and the call fails with
                                // ITMException. Both the format and the heading must be non-null.
                                if(resultSet.getString(colName) != null && resultSet.getString(attrName) != null && (startDynamicIndex == 0 || startDynamicIndex <= phyAttrbNum)){
                                    itemAttribObj.put(resultSet.getString(attrName), resultSet.getString(colName));
                                }
                            }
                        }
                    }
                }
            }

            result = itemAttribObj.toString();

            BaseLogger.log("3", null, null, "ItemAttributesJB.getAttributesFormat() itemAttribObj : [" + result + "]");
        } catch (Exception e) {

            // Failure handling mirrors getAttributes: log, roll back, close, then wrap and
            // rethrow.
            BaseLogger.log("3", null, null, "ItemAttributesJB.getAttributesFormat() Exception : [" + E12GenericUtility.getStackTrace(e) + "]");

            try {
                if (con != null) {
                    con.rollback();
                    con.close();
                    con = null;
                }
            } catch (Exception catche) {
                e.printStackTrace();
                BaseLogger.log("0", userInfo, null, "Exception inside getAttributesFormat[" + catche.getMessage() + "]");
            }

            throw new ITMException(e);
        } finally {

            // Releases the statement, result set and connection when the connection is still open.
            if (con != null) {

                if (pstmt != null) {
                    pstmt.close();
                    pstmt = null;
                }

                if (resultSet != null) {
                    resultSet.close();
                    resultSet = null;
                }

                if (con != null) {
                    con.close();
                    con = null;
                }
            }
        }

        return result;
    }
    
    
    /**
     * Expects itemAttributeObj as {"n":{heading:value}} with numeric keys, and writes each
     * heading/value pair as the row for attribute n. All writes share one connection and are
     * committed together at the end. On success it returns the message built for code VTTRANSUCC,
     * also when the item type is empty and nothing is written.
     */
    public String saveAttributes(String refSer,String refId,String itemCode,
            String itemAttributeObj,UserInfoBean userInfo) throws Exception {

        BaseLogger.log("3", userInfo, null, "ItemAttributesJB.saveAttributes()");

        String result = "";
        E12GenericUtility e12GenericUtility = new E12GenericUtility();
        Connection con = null;
        ResultSet resultSet = null;
        PreparedStatement pstmt = null;

        // Hold the values of the pair being written; they are overwritten on each inner iteration.
        int attribNo = 0;
        String attribHeading = "";
        String attribValue = "";
        int selectCount = 0;

        try {
            String itemType = "";

            ConnDriver mConnDriver = new ConnDriver();
            con = mConnDriver.getConnectDB(userInfo.getTransDB());

            String itemSql = "SELECT ITEM_TYPE FROM ITEM WHERE ITEM_CODE = ?";

            pstmt = con.prepareStatement(itemSql);
            pstmt.setString(1, itemCode + "");

            resultSet = pstmt.executeQuery();

            if (resultSet.next()) {
                itemType = E12GenericUtility.checkNull(resultSet.getString("ITEM_TYPE"));
            }
            resultSet.close();
            resultSet = null;
            pstmt.close();
            pstmt = null;

            if (itemType != null && itemType.length() > 0) {

                // The count is taken once before any writes; when it is zero every pair goes
                // straight to insert without trying an update.
                String sqlcount = "SELECT COUNT(*) FROM TRANS_ITEM_ATTRIBUTES WHERE REF_SER = ? AND REF_ID = ? AND ITEM_TYPE = ?";

                pstmt = con.prepareStatement(sqlcount);
                pstmt.setString(1, refSer + "");
                pstmt.setString(2, refId + "");
                pstmt.setString(3, itemType + "");

                resultSet = pstmt.executeQuery();

                if (resultSet.next())
                    selectCount = resultSet.getInt(1);

                resultSet.close();
                resultSet = null;
                pstmt.close();
                pstmt = null;

                JSONObject itemAttribObj = new JSONObject(itemAttributeObj);

                // Each top-level key must parse as an int and map to a JSON object, or the
                // exception rolls back every write made so far.
                Iterator<String> keys = itemAttribObj.keys();

                while (keys.hasNext()) {
                    String itemAttribObjKey = keys.next();
                    attribNo = Integer.parseInt(itemAttribObjKey);
                    JSONObject itemAttribSubObj = itemAttribObj.getJSONObject(itemAttribObjKey);
                    Iterator<String> itemAttribSubObjKeys = itemAttribSubObj.keys();
                    while (itemAttribSubObjKeys.hasNext()) {
                        String objKey = itemAttribSubObjKeys.next();
                        // These four keys are skipped so they are never stored as headings. Any
                        // other key is a heading, and when a sub-object holds several of them each
                        // is written against the same attribute number in key iteration order.
                        if(!"FORMAT".equals(objKey) && !"FIELDNAME".equals(objKey) && !"FIELDVALUE".equals(objKey) && !"VALUES".equals(objKey)){
                            Object objValue = itemAttribSubObj.get(objKey);
                            String valueToSet = "";
                            // Multi-valued attributes are stored as a comma separated list
                            if (objValue instanceof JSONArray) {
                                JSONArray jsonArray = (JSONArray) objValue;
                                StringBuilder sb = new StringBuilder();
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    // getString expects string elements; ["S","M"] is stored as
                                    // "S, M".
                                    sb.append(jsonArray.getString(i));
                                    if (i < jsonArray.length() - 1) {
                                        sb.append(", ");
                                    }
                                }
                                valueToSet = sb.toString();
                            } else if (objValue instanceof String || objValue instanceof Number || objValue instanceof Boolean) {
                                valueToSet = objValue.toString();
                            }
                            attribHeading = objKey;
                            attribValue = valueToSet;
                            // Once rows exist for this reference and item type, an attribute is
                            // updated, and inserted when no row with its number exists yet.
                            int updateCount = 0;
                            if (selectCount > 0) {
                                // Rows match on reference, number and type; the heading is
                                // rewritten along with the value.
                                String sqlUpdate = "UPDATE TRANS_ITEM_ATTRIBUTES SET ATTRIB_HEADING=?, ATTRIB_VALUE=? WHERE REF_SER=? AND REF_ID =? And ATTRIB_NO =? AND ITEM_TYPE = ?";
                                pstmt = con.prepareStatement(sqlUpdate);
                                pstmt.setString(1, attribHeading + "");
                                pstmt.setString(2, attribValue + "");
                                pstmt.setString(3, refSer + "");
                                pstmt.setString(4, refId+"");
                                pstmt.setInt(5, attribNo);
                                pstmt.setString(6, itemType + "");
                                updateCount = pstmt.executeUpdate();
                                if (pstmt != null) {
                                    pstmt.close();
                                    pstmt = null;
                                }
                            }
                            // Zero arises both when no rows existed at the start and when no row
                            // with this number matched, so the pair is inserted.
                            if (updateCount == 0) {
                                String insertSql = "Insert into TRANS_ITEM_ATTRIBUTES (REF_SER, REF_ID, ATTRIB_NO, ATTRIB_HEADING, ATTRIB_VALUE, ITEM_TYPE) values (?,?,?,?,?,?)";
                                pstmt = con.prepareStatement(insertSql);
                                pstmt.setString(1, refSer + "");
                                pstmt.setString(2, refId + "");
                                pstmt.setInt(3, attribNo);
                                pstmt.setString(4, attribHeading + "");
                                pstmt.setString(5, attribValue + "");
                                pstmt.setString(6, itemType + "");
                                pstmt.executeUpdate();
                                if (pstmt != null) {
                                    pstmt.close();
                                    pstmt = null;
                                }
                            }
                        }
                    }
                }

                // One commit covers every update and insert from the loop; any exception before it
                // reaches the catch block, which rolls back.
                if (con != null) {
                    con.commit();
                }
            }

            // The message is built from the success code and the login user id.
            result = e12GenericUtility.getErrorString("", "VTTRANSUCC", userInfo.getLoginUserId());

        } catch (Exception e) {
            // Rolls back the uncommitted writes and closes the connection, then rethrows wrapped
            // in ITMException.
            try {
                if (con != null) {
                    con.rollback();
                    con.close();
                    con = null;
                }
            } catch (Exception catche) {
                e.printStackTrace();
                BaseLogger.log("0", userInfo, null, "ItemAttributesJB.saveAttributes() Exception :[" + catche.getMessage() + "]");
            }

            throw new ITMException(e);
        } finally {

            // Releases whatever statement, result set and connection are still open.
            if (con != null) {

                if (pstmt != null) {
                    pstmt.close();
                    pstmt = null;
                }

                if (resultSet != null) {
                    resultSet.close();
                    resultSet = null;
                }

                if (con != null) {
                    con.close();
                    con = null;
                }
            }
        }

        // Logged only on success, since the catch block rethrows.
        BaseLogger.log("3", userInfo, null, "ItemAttributesJB.saveAttributes() result: [" + result + "]");

        return result;
    }

    /**
     * Maps null, "null" and "undefined" in any letter case to "" and returns any other input
     * unchanged; "NULL" becomes "" while "none" stays "none".
     */
    public static String checkNull(String input) {
        if (input == null || "null".equalsIgnoreCase(input) || "undefined".equalsIgnoreCase(input)){
            input = "";
        }
        return input;
    }
}
