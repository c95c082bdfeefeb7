/*
 * Collects stateless helpers shared across ibase. It trims null-safely, turns stack traces into
 * text, and looks up messages in the ibase.utility.messages bundle, which is loaded once when the
 * class initialises. It parses and serialises XML with the JDK's DOM and transform APIs, building
 * a new parser or transformer on every call. It strips XML declarations from text and reads a
 * sequence's next value on a connection the caller supplies, which it leaves open.
 */
package ibase.utility;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ResourceBundle;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

public class E12GenericUtility {

    private static final ResourceBundle MESSAGES = ResourceBundle.getBundle("ibase.utility.messages");

    /** Null gives "", any other text comes back trimmed. */
    public static String checkNull(String input) {
        // "  ab " gives "ab", so callers treat a string of only spaces the same as null.
        return input == null ? "" : input.trim();
    }

    public static String getStackTrace(Exception e) {
        StringWriter trace = new StringWriter();
        e.printStackTrace(new PrintWriter(trace));
        return trace.toString();
    }

    /** The text of the message code in ibase/utility/messages.properties, or the code itself. */
    public String getErrorString(String fieldName, String errorCode, String userId) {
        // The field name and the user id do not change the answer; only the code is looked up.
        return MESSAGES.containsKey(errorCode) ? MESSAGES.getString(errorCode) : errorCode;
    }

    public Document parseString(String xmlString) throws Exception {
        // A new factory with default settings on each call; text that is not well formed throws.
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xmlString)));
    }

    public Document parseFile(String fileName) throws Exception {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(fileName));
    }

    /** The node as XML text, without an XML declaration. */
    public String serializeDom(Node node) throws Exception {
        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        StringWriter xml = new StringWriter();
        transformer.transform(new DOMSource(node), new StreamResult(xml));
        return xml.toString();
    }

    /** Drops every XML declaration, <?xml ...?>, from the text. */
    public String remAllXmlDec(String xmlString) {
        // The non-greedy match stops at the first ?>, so "<?xml version=\"1.0\"?><a/>" becomes
        // "<a/>"; declarations are removed anywhere in the text, not only at its start.
        return xmlString == null ? null : xmlString.replaceAll("<\\?xml.*?\\?>", "");
    }

    public long getSeqNextVal(Connection conn, String sequenceName) throws SQLException {
        // Only the statement and the result set are closed here; the caller's connection stays
        // open and its transaction is left as it was.
        try (Statement stmt = conn.createStatement(); ResultSet rs = stmt.executeQuery("SELECT NEXT VALUE FOR " + sequenceName)) {
            rs.next();
            return rs.getLong(1);
        }
    }
}
