/*
 * Tests both forms of UpdateWFDataUtility.updateWFPrcData on the sample process SO_APPROVAL,
 * instance 1: refreshing from the sale order, and storing an activity's result. Before each test
 * the $XML_DATA_ALL value is set to NULL, the process's trail rows are deleted, and both changes
 * are committed, so assertions see only this test's writes. Stored values are read through
 * CommonDBAccessEJB on a connection of its own, which shows only committed data.
 */
package ibase.wrkflw.utility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import ibase.ejb.CommonDBAccessEJB;
import ibase.system.config.ConnDriver;
import ibase.utility.CommonConstants;

import java.sql.Connection;
import java.sql.ResultSet;

import org.junit.Before;
import org.junit.Test;

/** Runs on instance 1 of process SO_APPROVAL and its sale order SO0001, of example/sample.sql. */
public class UpdateWFDataUtilityTest {

    /**
     * A WHERE text shared by the reset and the reads; it selects the row that holds the XML of the
     * whole transaction.
     */
    private static final String XML_DATA_ALL = "WHERE PROCESS_ID = 'SO_APPROVAL' AND INSTANCE_ID = 1 AND ARGUMENT_ID = '$XML_DATA_ALL'";

    private final UpdateWFDataUtility utility = new UpdateWFDataUtility();

    @Before
    public void resetProcessData() throws Exception {
        try (Connection conn = new ConnDriver().getConnectDB("Driver")) {
            conn.createStatement().executeUpdate("UPDATE WF_PRC_DATA SET ARGUMENT_VALUE_XML = NULL " + XML_DATA_ALL);
            conn.createStatement().executeUpdate("DELETE FROM WF_PRC_DATA_TRAIL WHERE PROCESS_ID = 'SO_APPROVAL'");
            conn.commit();
        }
    }

    private static String stored(String column, String table, String where) throws Exception {
        return new CommonDBAccessEJB().getDBColumnValue(table, column, where, "Driver");
    }

    @Test
    public void refreshStoresTheTransactionsCurrentData() throws Exception {
        utility.updateWFPrcData("SO_APPROVAL_1", "sorder", "SO0001", "S-ORD");

        // The header row is expected as Detail1 and each order line as a Detail2, with columns in
        // table order and no XML declaration.
        assertEquals("<DocumentRoot>"
                + "<Detail1><SALE_ORDER>SO0001</SALE_ORDER><CUST_CODE>C001</CUST_CODE><ORDER_DATE>2026-12-01</ORDER_DATE></Detail1>"
                + "<Detail2><SALE_ORDER>SO0001</SALE_ORDER><LINE_NO>1</LINE_NO><ITEM_CODE>BAG-01</ITEM_CODE><QUANTITY>3</QUANTITY></Detail2>"
                + "<Detail2><SALE_ORDER>SO0001</SALE_ORDER><LINE_NO>2</LINE_NO><ITEM_CODE>BAG-01</ITEM_CODE><QUANTITY>1</QUANTITY></Detail2>"
                + "</DocumentRoot>", stored("ARGUMENT_VALUE_XML", "WF_PRC_DATA", XML_DATA_ALL));
    }

    @Test
    public void activityResultIsStoredAfterTheDataIsCopiedToTheTrail() throws Exception {
        // The result carries an XML declaration and a stray <Root/> after its first root element.
        utility.updateWFPrcData("SO_APPROVAL", "1", "APPROVE", "1",
                "<?xml version=\"1.0\"?><DocumentRoot><APPROVED>Y</APPROVED></DocumentRoot><Root/>", null);

        // Both the declaration and the trailing <Root/> are expected to be gone from the stored
        // value.
        assertEquals("<DocumentRoot><APPROVED>Y</APPROVED></DocumentRoot>", stored("ARGUMENT_VALUE_XML", "WF_PRC_DATA", XML_DATA_ALL));
        // Two trail rows are expected for the activity, each with a 12-digit TRAN_ID.
        assertEquals("2", stored("COUNT(*)", "WF_PRC_DATA_TRAIL",
                "WHERE PROCESS_ID = 'SO_APPROVAL' AND ACTIVITY_ID = 'APPROVE' AND TRAN_ID REGEXP '^[0-9]{12}$'"));
        // The copy of $XML_DATA_ALL in the trail is still NULL, which shows it was taken before
        // the new value was stored.
        assertEquals("1", stored("COUNT(*)", "WF_PRC_DATA_TRAIL", XML_DATA_ALL + " AND ARGUMENT_VALUE_XML IS NULL"));
    }

    @Test
    public void aCallersConnectionIsLeftOpenAndUncommittedAndRootEndsTheResult() throws Exception {
        try (Connection conn = new ConnDriver().getConnectDB(CommonConstants.WRKFLW_DB)) {
            // Given a connection, the utility is expected to write through it without committing
            // or closing it.
            utility.updateWFPrcData("SO_APPROVAL", "1", "APPROVE", "1", "<Root><APPROVED>N</APPROVED></Root>tail", conn);

            assertFalse(conn.isClosed());
            ResultSet rs = conn.createStatement().executeQuery("SELECT ARGUMENT_VALUE_XML FROM WF_PRC_DATA " + XML_DATA_ALL);
            rs.next();
            assertEquals("<Root><APPROVED>N</APPROVED></Root>", rs.getString(1));
            // A separate connection still sees NULL, which shows the write was not committed.
            assertNull(stored("ARGUMENT_VALUE_XML", "WF_PRC_DATA", XML_DATA_ALL));
            // Undoes the uncommitted write so the sample data stays as the reset left it.
            conn.rollback();
        }
    }
}
