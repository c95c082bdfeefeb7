/*
 * Demonstrates the ibase jobs from the command line. It fills a UserInfoBean for the Driver
 * database and user ADMIN and hands it to ItemAttributesJB, which reads, saves and rereads the
 * attributes. It then runs both forms of UpdateWFDataUtility.updateWFPrcData and reads the stored
 * workflow XML back with CommonDBAccessEJB. The save and the activity call write to the sample
 * rows, so a second run starts from the data the first run left.
 */
package ibase.example;

import ibase.ejb.CommonDBAccessEJB;
import ibase.utility.UserInfoBean;
import ibase.webitm.ejb.ItemAttributesJB;
import ibase.wrkflw.utility.UpdateWFDataUtility;

/**
 * Runs the ibase jobs on the sample rows of example/sample.sql (load them first) and prints what
 * they answer: the attributes of item BAG-01 on sale order SO0001, then the workflow data of
 * instance 1 of process SO_APPROVAL, which runs on that order.
 */
public class IbaseExample {

    public static void main(String[] args) throws Exception {
        UserInfoBean userInfo = new UserInfoBean();
        userInfo.setTransDB("Driver");
        userInfo.setLoginUserId("ADMIN");
        ItemAttributesJB itemAttributes = new ItemAttributesJB();
        System.out.println("getAttributes:        " + itemAttributes.getAttributes("S-ORD", "SO0001", "BAG-01", userInfo));
        System.out.println("getAttributesFormat:  " + itemAttributes.getAttributesFormat("S-ORD", "SO0001", "BAG-01", userInfo));
        // Keys are attribute numbers, each mapping headings to values; ItemAttributesJBTest
        // expects a list such as Colour's to read back as "Red, Blue".
        System.out.println("saveAttributes:       " + itemAttributes.saveAttributes("S-ORD", "SO0001", "BAG-01",
                "{\"1\":{\"Colour\":[\"Red\",\"Blue\"],\"FORMAT\":\"TEXT\"},\"2\":{\"Size\":\"40\"}}", userInfo));
        System.out.println("getAttributes now:    " + itemAttributes.getAttributes("S-ORD", "SO0001", "BAG-01", userInfo));

        UpdateWFDataUtility wfData = new UpdateWFDataUtility();
        // The four-argument form takes a process instance id, an object name, the reference id and
        // the reference series, and rebuilds $XML_DATA_ALL from the order's current data.
        wfData.updateWFPrcData("SO_APPROVAL_1", "sorder", "SO0001", "S-ORD");
        System.out.println("$XML_DATA_ALL from the order:   " + readProcessData("ARGUMENT_VALUE_XML", "WF_PRC_DATA"));
        // The six-argument form takes the process id, the instance id, an activity and result XML;
        // a null connection means the utility opens its own connection and commits.
        wfData.updateWFPrcData("SO_APPROVAL", "1", "APPROVE", "1", "<?xml version=\"1.0\"?><Root><APPROVED>Y</APPROVED></Root>", null);
        System.out.println("$XML_DATA_ALL after APPROVE:    " + readProcessData("ARGUMENT_VALUE_XML", "WF_PRC_DATA"));
        System.out.println("its copies in the trail:        " + readProcessData("COUNT(*)", "WF_PRC_DATA_TRAIL"));
    }

    private static String readProcessData(String column, String table) throws Exception {
        // One WHERE text for both tables, so the trail count covers only the $XML_DATA_ALL rows of
        // instance 1.
        return new CommonDBAccessEJB().getDBColumnValue(table, column,
                "WHERE PROCESS_ID = 'SO_APPROVAL' AND INSTANCE_ID = 1 AND ARGUMENT_ID = '$XML_DATA_ALL'", "Driver");
    }
}
