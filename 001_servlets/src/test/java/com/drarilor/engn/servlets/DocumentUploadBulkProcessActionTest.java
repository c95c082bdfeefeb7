/*
 * Runs integration tests for DocumentUploadBulkProcessAction's bulk upload. Each upload test
 * starts the web application from src/main/webapp in an embedded Jetty server and calls
 * callDocUploadInBulk over HTTP. It then checks the upload and process folders and the
 * CR_UPLOADED_DOCUMENTS table. The tests first point parameter_mst at their own temporary folders
 * and delete their own rows, all named TESTLOAN, so they need the database that
 * connection.properties names. The last two tests call DeleteFileFolder directly on a temporary
 * tree.
 */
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
import org.junit.Assume;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DocumentUploadBulkProcessActionTest {

	@Rule
	public TemporaryFolder folders = new TemporaryFolder();

	/**
	 * Reads the same properties file the application reads, so the test checks the same database
	 * the action writes to.
	 */
	private Connection connect() throws Exception {
		Properties db = new Properties();
		db.load(getClass().getResourceAsStream("/connection.properties"));
		return DriverManager.getConnection(db.getProperty("url"), db.getProperty("user"), db.getProperty("password"));
	}

	private int callDocUploadInBulk() throws Exception {
		// Port 0 lets the server pick a free port, and getURI then reports the address that was
		// actually bound.
		Server server = new Server(0);
		WebAppContext app = new WebAppContext("src/main/webapp", "/");
		// Parent loader priority lets the web application load classes and connection.properties
		// from the test's class path first.
		app.setParentLoaderPriority(true);
		server.setHandler(app);
		server.start();
		try {
			HttpURLConnection call = (HttpURLConnection) server.getURI()
					.resolve("/documentUploadBulkProcess.do?method=callDocUploadInBulk").toURL().openConnection();
			// Only the status code is read; the finally stops the server even when the call
			// throws.
			return call.getResponseCode();
		} finally {
			server.stop();
		}
	}

	@Test
	public void bulkUploadRegistersNewDocumentsAndEmptiesTheUploadFolder() throws Exception {
		File upload = folders.newFolder("upload");
		File process = folders.newFolder("process");
		// Two names belong to seeded loans, short.pdf is too short to carry a loan number, one
		// name has a quote inside its loan number, and old.pdf is registered already.
		String[] names = { "TESTLOAN000000000001_deed.pdf", "TESTLOAN000000000002_map.pdf", "short.pdf",
				"TESTLOAN0000000000'1_quote.pdf", "TESTLOAN000000000001_old.pdf" };
		for (String name : names) {
			new File(upload, name).createNewFile();
		}
		try (Connection con = connect(); Statement stmt = con.createStatement()) {
			stmt.executeUpdate("DELETE FROM CR_UPLOADED_DOCUMENTS WHERE FILE_NAME LIKE 'TESTLOAN%'");
			stmt.executeUpdate("DELETE FROM cr_loan_dtl WHERE loan_no LIKE 'TESTLOAN%'");
			// REPLACE overwrites any earlier value of the two keys, so the action reads from and
			// moves into this test's folders.
			stmt.executeUpdate("REPLACE INTO parameter_mst VALUES ('BULK_DOC_UPLOAD','" + upload
					+ "'), ('BULK_DOC_UPLOAD_PROCESS','" + process + "')");
			stmt.executeUpdate("INSERT INTO cr_loan_dtl VALUES (9001,'TESTLOAN000000000001'), (9002,'TESTLOAN000000000002')");
			// A row registered before the run; the rows expected below show it kept with a null
			// path and uploader, and not added a second time.
			stmt.executeUpdate("INSERT INTO CR_UPLOADED_DOCUMENTS (TXN_TYPE,TXN_ID,FILE_NAME) VALUES ('LGL',9001,'TESTLOAN000000000001_old.pdf')");
		}

		assertEquals(200, callDocUploadInBulk());

		// Every file, registered or not, is expected to leave the upload folder for the process
		// folder.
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
		// Rows come back sorted by file name; the quoted and short names give no row, and deed and
		// map are linked to loan ids 9001 and 9002.
		assertEquals(Arrays.asList("LGL 9001 TESTLOAN000000000001_deed.pdf " + process + " ADMIN",
				"LGL 9001 TESTLOAN000000000001_old.pdf null null",
				"LGL 9002 TESTLOAN000000000002_map.pdf " + process + " ADMIN"), rows);
	}

	@Test
	public void aFailedUploadKeepsItsFilesAndADatabaseErrorIsAnswered() throws Exception {
		File upload = folders.newFolder("upload");
		// process is created as a plain file, not a folder, so no file can be moved into it.
		File process = folders.newFile("process");
		new File(upload, "TESTLOAN000000000003_deed.pdf").createNewFile();
		try (Connection con = connect(); Statement stmt = con.createStatement()) {
			stmt.executeUpdate("DELETE FROM CR_UPLOADED_DOCUMENTS WHERE FILE_NAME LIKE 'TESTLOAN%'");
			stmt.executeUpdate("REPLACE INTO parameter_mst VALUES ('BULK_DOC_UPLOAD','" + upload
					+ "'), ('BULK_DOC_UPLOAD_PROCESS','" + process + "')");
		}
		// The status is not checked here, only that the file stays in the upload folder.
		callDocUploadInBulk();
		assertEquals(1, upload.list().length);

		// Turns process into a real folder so that, from now on, only the missing table can make
		// the call fail.
		process.delete();
		process.mkdir();
		try (Connection con = connect(); Statement stmt = con.createStatement()) {
			// The table is renamed away so the insert fails; the finally renames it back even when
			// the assertion fails, so later tests still find it.
			stmt.executeUpdate("RENAME TABLE CR_UPLOADED_DOCUMENTS TO CR_UPLOADED_DOCUMENTS_AWAY");
			try {
				assertEquals(500, callDocUploadInBulk());
			} finally {
				stmt.executeUpdate("RENAME TABLE CR_UPLOADED_DOCUMENTS_AWAY TO CR_UPLOADED_DOCUMENTS");
			}
		}
		// The database error must also leave the file in the upload folder.
		assertEquals(1, upload.list().length);
	}

	@Test
	public void deleteFileFolderRemovesANestedTree() throws Exception {
		File root = folders.newFolder("tree");
		new File(root, "a/b").mkdirs();
		new File(root, "top.txt").createNewFile();
		new File(root, "a/b/deep.txt").createNewFile();

		// The method must remove the files, the nested folders and the root folder itself.
		DocumentUploadBulkProcessAction.DeleteFileFolder(root.getPath());

		assertFalse(root.exists());
	}

	/**
	 * The timeout turns an endless retry on the locked file into a test failure.
	 */
	@Test(timeout = 10000)
	public void deleteFileFolderStopsAtAFileThatCannotBeDeleted() throws Exception {
		File root = folders.newFolder("locked");
		File locked = new File(root, "locked.txt");
		locked.createNewFile();
		new File(root, "free.txt").createNewFile();
		// chattr +i makes the file impossible to delete; Assume skips the test when chattr exits
		// with a non-zero status.
		Assume.assumeTrue(new ProcessBuilder("chattr", "+i", locked.getPath()).start().waitFor() == 0);
		try {
			DocumentUploadBulkProcessAction.DeleteFileFolder(root.getPath());
		} finally {
			// Clears the flag so TemporaryFolder can delete the folder after the test.
			new ProcessBuilder("chattr", "-i", locked.getPath()).start().waitFor();
		}
		// free.txt must be gone and locked.txt left, which also keeps the root folder in place.
		assertEquals(Arrays.asList("locked.txt"), Arrays.asList(root.list()));
	}
}
