package com.drarilor.engn.servlets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.net.HttpURLConnection;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DocumentUploadBulkProcessActionTest {

	@Rule
	public TemporaryFolder folders = new TemporaryFolder();

	private Connection connect() throws Exception {
		Properties db = new Properties();
		db.load(getClass().getResourceAsStream("/connection.properties"));
		return DriverManager.getConnection(db.getProperty("url"), db.getProperty("user"), db.getProperty("password"));
	}

	@Test
	public void bulkUploadRegistersNewDocumentsAndEmptiesTheUploadFolder() throws Exception {
		File upload = folders.newFolder("upload");
		File process = folders.newFolder("process");
		String[] names = { "TESTLOAN000000000001_deed.pdf", "TESTLOAN000000000002_map.pdf", "short.pdf",
				"TESTLOAN0000000000'1_quote.pdf", "TESTLOAN000000000001_old.pdf" };
		for (String name : names) {
			new File(upload, name).createNewFile();
		}
		try (Connection con = connect(); Statement stmt = con.createStatement()) {
			stmt.executeUpdate("DELETE FROM CR_UPLOADED_DOCUMENTS WHERE FILE_NAME LIKE 'TESTLOAN%'");
			stmt.executeUpdate("DELETE FROM cr_loan_dtl WHERE loan_no LIKE 'TESTLOAN%'");
			stmt.executeUpdate("REPLACE INTO parameter_mst VALUES ('BULK_DOC_UPLOAD','" + upload
					+ "'), ('BULK_DOC_UPLOAD_PROCESS','" + process + "')");
			stmt.executeUpdate("INSERT INTO cr_loan_dtl VALUES (9001,'TESTLOAN000000000001'), (9002,'TESTLOAN000000000002')");
			stmt.executeUpdate("INSERT INTO CR_UPLOADED_DOCUMENTS (TXN_TYPE,TXN_ID,FILE_NAME) VALUES ('LGL',9001,'TESTLOAN000000000001_old.pdf')");
		}

		Server server = new Server(0);
		WebAppContext app = new WebAppContext("src/main/webapp", "/");
		app.setParentLoaderPriority(true);
		server.setHandler(app);
		server.start();
		try {
			HttpURLConnection call = (HttpURLConnection) server.getURI()
					.resolve("/documentUploadBulkProcess.do?method=callDocUploadInBulk").toURL().openConnection();
			assertEquals(200, call.getResponseCode());
		} finally {
			server.stop();
		}

		assertEquals(0, upload.list().length);
		assertEquals(Set.of(names), Set.of(process.list()));
		List<String> rows = new ArrayList<String>();
		try (Connection con = connect(); Statement stmt = con.createStatement();
				ResultSet rs = stmt.executeQuery("SELECT TXN_TYPE, TXN_ID, FILE_NAME, DOCUMENT_PATH, UPLOADED_BY"
						+ " FROM CR_UPLOADED_DOCUMENTS WHERE FILE_NAME LIKE 'TESTLOAN%' ORDER BY FILE_NAME")) {
			while (rs.next()) {
				rows.add(rs.getString(1) + " " + rs.getString(2) + " " + rs.getString(3) + " " + rs.getString(4) + " " + rs.getString(5));
			}
		}
		assertEquals(Arrays.asList("LGL 9001 TESTLOAN000000000001_deed.pdf " + process + " ADMIN",
				"LGL 9001 TESTLOAN000000000001_old.pdf null null",
				"LGL 9002 TESTLOAN000000000002_map.pdf " + process + " ADMIN"), rows);
	}

	@Test
	public void deleteFileFolderRemovesANestedTree() throws Exception {
		File root = folders.newFolder("tree");
		new File(root, "a/b").mkdirs();
		new File(root, "top.txt").createNewFile();
		new File(root, "a/b/deep.txt").createNewFile();

		DocumentUploadBulkProcessAction.DeleteFileFolder(root.getPath());

		assertFalse(root.exists());
	}
}
