/*
 * Runs the web app in an embedded Jetty server, posts a sale order to the workflow invoke
 * endpoint, and checks both the JSON reply and the XML column the call fills. Before each test the
 * target WF_PRC_DATA row is reset to NULL, so a later NULL shows nothing was written.
 */
package ibase.webService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import ibase.ejb.CommonDBAccessEJB;
import ibase.system.config.ConnDriver;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Posts for sale order SO0001 of the ibase example's sample rows, on which instance SO_APPROVAL_1 runs. */
public class E12InvokeWorkServiceTest {

    /**
     * Both the reset and storedXml use this clause, so they always address the same single row.
     */
    private static final String XML_DATA_ALL = "WHERE PROCESS_ID = 'SO_APPROVAL' AND INSTANCE_ID = 1 AND ARGUMENT_ID = '$XML_DATA_ALL'";

    /**
     * Port 0 lets the system pick a free port, and post builds its URL from server.getURI() so it
     * follows that choice.
     */
    private final Server server = new Server(0);

    @Before
    public void start() throws Exception {
        try (Connection conn = new ConnDriver().getConnectDB("Driver")) {
            conn.createStatement().executeUpdate("UPDATE WF_PRC_DATA SET ARGUMENT_VALUE_XML = NULL " + XML_DATA_ALL);
            // Committed so that the server's and storedXml's own connections see the reset.
            conn.commit();
        }
        WebAppContext app = new WebAppContext("src/main/webapp", "/");
        // Parent-first class loading, so the web app uses the same classes as the test classpath.
        app.setParentLoaderPriority(true);
        server.setHandler(app);
        server.start();
    }

    @After
    public void stop() throws Exception {
        server.stop();
    }

    private String post(String tokenId) throws Exception {
        HttpURLConnection call = (HttpURLConnection) server.getURI()
                .resolve("/E12InvokeWorkService/invokeWorkflowService").toURL().openConnection();
        call.setRequestMethod("POST");
        call.setRequestProperty("TOKEN_ID", tokenId);
        call.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        call.setDoOutput(true);
        try (OutputStream body = call.getOutputStream()) {
            body.write("OBJ_NAME=sorder&REF_ID=SO0001&REF_SER=S-ORD".getBytes(StandardCharsets.UTF_8));
        }
        // A refused call also comes back as HTTP 200, and the outcome is only in the JSON Status.
        assertEquals(200, call.getResponseCode());
        return new String(call.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    private static String storedXml() throws Exception {
        return new CommonDBAccessEJB().getDBColumnValue("WF_PRC_DATA", "ARGUMENT_VALUE_XML", XML_DATA_ALL, "Driver");
    }

    @Test
    public void invokingStoresTheTransactionsDataForEachInstance() throws Exception {
        assertEquals("{\"Status\":\"Success\",\"updated\":[\"SO_APPROVAL_1\"]}", post("token"));
        String xml = storedXml();
        assertTrue(xml, xml.startsWith("<DocumentRoot><Detail1><SALE_ORDER>SO0001</SALE_ORDER><CUST_CODE>C001</CUST_CODE>"));
    }

    @Test
    public void aBlankTokenIsRefusedWithNothingChanged() throws Exception {
        assertTrue(post(" ").contains("\"Status\":\"Error\""));
        // Null shows the blank token stopped the call before any write, because start cleared the
        // column.
        assertNull(storedXml());
    }
}
