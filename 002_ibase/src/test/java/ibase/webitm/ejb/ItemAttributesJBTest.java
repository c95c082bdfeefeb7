/*
 * Exercises ItemAttributesJB's get, format and save calls on reference TEST/T1. Every TEST row is
 * deleted and committed before each test, so each test starts with nothing saved. Answers are
 * compared as maps parsed from JSON, so key order does not matter, and org.json accepts the
 * single-quoted JSON the tests write.
 */
package ibase.webitm.ejb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import ibase.ejb.CommonDBAccessEJB;
import ibase.system.config.ConnDriver;
import ibase.utility.UserInfoBean;
import ibase.webitm.utility.ITMException;

import java.sql.Connection;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

/** Runs on item BAG-01 of example/sample.sql, whose type's dynamic attributes start at heading 2. */
public class ItemAttributesJBTest {

    private final ItemAttributesJB itemAttributes = new ItemAttributesJB();
    private final UserInfoBean userInfo = new UserInfoBean();

    @Before
    public void removeSavedAttributes() throws Exception {
        userInfo.setTransDB("Driver");
        userInfo.setLoginUserId("TEST");
        // ConnDriver turns autocommit off, so the delete needs an explicit commit before the
        // connections ItemAttributesJB opens can see it.
        try (Connection conn = new ConnDriver().getConnectDB("Driver")) {
            conn.createStatement().executeUpdate("DELETE FROM TRANS_ITEM_ATTRIBUTES WHERE REF_SER = 'TEST'");
            conn.commit();
        }
    }

    private Map<String, Object> attributes() throws Exception {
        return new JSONObject(itemAttributes.getAttributes("TEST", "T1", "BAG-01", userInfo)).toMap();
    }

    private static Map<String, Object> json(String text) {
        return new JSONObject(text).toMap();
    }

    @Test
    public void withNothingSavedTheHeadingsFromStartDynAttrOnComeRenumberedFromOne() throws Exception {
        // Headings 2 and up come back numbered from 1, with blank values when nothing is saved.
        assertEquals(json("{'1':{'Colour':''},'2':{'Size':''}}"), attributes());
    }

    @Test
    public void formatsAreKeyedByTheHeadingsFromStartDynAttrOn() throws Exception {
        // Formats are keyed by heading name, not by attribute number.
        assertEquals(json("{'Colour':'TEXT','Size':'NUMBER'}"),
                json(itemAttributes.getAttributesFormat("TEST", "T1", "BAG-01", userInfo)));
    }

    @Test
    public void saveInsertsFirstAndUpdatesAfter() throws Exception {
        assertEquals("Transaction saved successfully", itemAttributes.saveAttributes("TEST", "T1", "BAG-01",
                "{'1':{'Colour':['Red','Blue'],'FORMAT':'TEXT'},'2':{'Size':'40'}}", userInfo));
        // The list is expected back joined with ", ", and FORMAT is not returned as an attribute.
        assertEquals(json("{'1':{'Colour':'Red, Blue'},'2':{'Size':'40'}}"), attributes());

        // A save naming only number 2 must change Size and keep Colour.
        itemAttributes.saveAttributes("TEST", "T1", "BAG-01", "{'2':{'Size':'42'}}", userInfo);
        assertEquals(json("{'1':{'Colour':'Red, Blue'},'2':{'Size':'42'}}"), attributes());
    }

    @Test
    public void aLaterSaveStoresAnAttributeNumberNotSavedBefore() throws Exception {
        itemAttributes.saveAttributes("TEST", "T1", "BAG-01", "{'1':{'Colour':'Red'}}", userInfo);
        // The second save finds rows for the reference but none for number 2, so it has to insert
        // one rather than update.
        itemAttributes.saveAttributes("TEST", "T1", "BAG-01", "{'2':{'Size':'40'}}", userInfo);
        assertEquals(json("{'1':{'Colour':'Red'},'2':{'Size':'40'}}"), attributes());
    }

    @Test
    public void saveLeavesTheAttributesOfOtherItemTypesOnTheReference() throws Exception {
        try (Connection conn = new ConnDriver().getConnectDB("Driver")) {
            // A row for item type SHOE on the same reference, which the two saves below must
            // neither delete nor overwrite.
            conn.createStatement().executeUpdate("INSERT INTO TRANS_ITEM_ATTRIBUTES VALUES ('TEST','T1',2,'Heel','Low','SHOE')");
            conn.commit();
        }
        itemAttributes.saveAttributes("TEST", "T1", "BAG-01", "{'2':{'Size':'40'}}", userInfo);
        itemAttributes.saveAttributes("TEST", "T1", "BAG-01", "{'2':{'Size':'42'}}", userInfo);
        assertEquals("Heel Low", new CommonDBAccessEJB().getDBColumnValue("TRANS_ITEM_ATTRIBUTES",
                "CONCAT(ATTRIB_HEADING, ' ', ATTRIB_VALUE)", "WHERE REF_SER = 'TEST' AND ITEM_TYPE = 'SHOE'", "Driver"));
    }

    @Test
    public void aKeyThatIsNotANumberRollsBackTheWholeSave() throws Exception {
        try {
            // Key 1 is valid and would be written; the failure on 'x' must undo it, so the read
            // afterwards finds only blanks.
            itemAttributes.saveAttributes("TEST", "T1", "BAG-01", "{'1':{'Colour':'Red'},'x':{'Size':'40'}}", userInfo);
            fail("saved under a key that is not a number");
        } catch (ITMException expected) {
        }
        assertEquals(json("{'1':{'Colour':''},'2':{'Size':''}}"), attributes());
    }
}
