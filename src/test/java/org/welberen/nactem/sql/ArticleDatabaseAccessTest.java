/*
 * Integration tests for ArticleDatabaseAccess against a live JDBC database whose URL and login
 * come from the dbUrl, dbUsername and dbPassword system properties. Before each test the three
 * tables are dropped and rebuilt from the nytarticle.sql resource. The load helper stores XML test
 * articles through readArticle and consumeArticle. Results are then checked with raw SQL or read
 * back as Citations through the paged constructor. The query helper flattens any result into
 * pipe-separated lines, so a whole table compares as one string.
 */
package org.welberen.nactem.sql;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.welberen.nactem.Citation;

public class ArticleDatabaseAccessTest {

	private static final String DB_CLASS = "com.mysql.jdbc.Driver";
	private static final String DB_URL = System.getProperty("dbUrl",
			"jdbc:mysql://localhost:3306/test?useUnicode=true&characterEncoding=UTF8");
	private static final String DB_USERNAME = System.getProperty("dbUsername",
			"root");
	private static final String DB_PASSWORD = System.getProperty("dbPassword",
			"");
	private static final String ARTICLE = "src/test/resources/article.xml";
	private static final String MINIMAL = "src/test/resources/minimal.xml";

	private Connection connection;

	@Before
	public void createSchema() throws Exception {
		connection = DriverManager.getConnection(DB_URL, DB_USERNAME,
				DB_PASSWORD);
		Statement statement = connection.createStatement();
		// Dropping first makes every test start from empty tables, which the expected ids of 1 and
		// the row counts depend on.
		statement.execute("DROP TABLE IF EXISTS nytarticle, semantic_tags, article_classifiers");
		String schema = new String(getClass().getResourceAsStream(
				"/nytarticle.sql").readAllBytes(), StandardCharsets.UTF_8);
		// Runs the schema one command at a time; blank pieces, such as the text after the last
		// semicolon, are skipped.
		for (String sql : schema.split(";")) {
			if (!sql.isBlank())
				statement.execute(sql);
		}
	}

	@After
	public void closeConnection() throws SQLException {
		connection.close();
	}

	/**
	 * Every consumeArticle call must report 1, and cleanUpAfterInsertion runs once, after all
	 * paths are stored.
	 */
	private void load(String... paths) throws SQLException {
		ArticleDatabaseAccess ada = new ArticleDatabaseAccess(DB_CLASS, DB_URL,
				DB_USERNAME, DB_PASSWORD);
		for (String path : paths) {
			assertEquals(1, ada.consumeArticle(ada.readArticle(path)));
		}
		ada.cleanUpAfterInsertion();
	}

	/**
	 * ResultSet.getString gives null for SQL NULL, which StringBuilder appends as "null", so NULL
	 * and empty columns can be told apart in the expected strings.
	 */
	private String query(String sql) throws SQLException {
		StringBuilder rows = new StringBuilder();
		ResultSet rs = connection.createStatement().executeQuery(sql);
		while (rs.next()) {
			for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
				rows.append(i > 1 ? "|" : "").append(rs.getString(i));
			}
			rows.append('\n');
		}
		return rows.toString();
	}

	@Test
	public void loadArticleStoresRowTagsAndClassifiers() throws SQLException {
		load(ARTICLE);

		assertEquals("1|900001|http://example.org/1995/03/14/ferry.html||"
				+ "Harbor Ferry Adds a Night Route|By PAUL WREN|14ferry|"
				+ "1995-03-14|Tuesday|42|About the Harbor|3|Transit Page|"
				+ "Metropolitan Desk|7|"
				+ "Harbor Ferry Lines will run a late boat to the island.|"
				+ "Paul Wren writes about the harbor.|"
				+ "The ferry will leave the pier at midnight.\n"
				+ "Captain Marina Lark will steer it.\n",
				query("SELECT * FROM nytarticle"));
		// Ordering by source, then type, fixes the row order; each tag is stored once per source
		// that supplied it.
		assertEquals("1|indexing_service|location|NEW YORK HARBOR\n"
				+ "1|indexing_service|name|Harbor Star (Ship)\n"
				+ "1|indexing_service|org|HARBOR FERRY LINES\n"
				+ "1|indexing_service|person|LARK, MARINA\n"
				+ "1|indexing_service|title|Night Crossing (Film)\n"
				+ "1|online_producer|location|New York Harbor\n"
				+ "1|online_producer|org|Harbor Ferry Lines\n"
				+ "1|online_producer|person|Lark, Marina\n"
				+ "1|online_producer|title|Night Crossing\n",
				query("SELECT * FROM semantic_tags ORDER BY source, type"));
		assertEquals("1|biographicalCategories|Ferry Captains\n"
				+ "1|descriptors|FERRIES\n"
				+ "1|generalOnlineDescriptors|Transportation\n"
				+ "1|onlineDescriptors|Ferries\n"
				+ "1|taxonomicClassifiers|Top/News/New York and Region\n"
				+ "1|typesOfMaterial|News\n",
				query("SELECT * FROM article_classifiers ORDER BY type"));
	}

	@Test
	public void loadArticleStoresDefaultsForUnreadableAndMissingValues()
			throws SQLException {
		load(MINIMAL);

		// The minimal article has no usable values for these columns, so the stored defaults are
		// "unreadable" for the day, 0 for the word count and -1 for both column number and page.
		assertEquals("unreadable|0|-1|-1\n", query("SELECT dayOfWeek,"
				+ " wordcount, column_number, page FROM nytarticle"));
	}

	@Test
	public void pageGivesOneCitationForEachRowOfThatPage() throws SQLException {
		// MINIMAL is stored first, so arguments 1, 1 select only the second row, ARTICLE, and
		// hasNext is false after it.
		load(MINIMAL, ARTICLE);

		ArticleDatabaseAccess ada = new ArticleDatabaseAccess(DB_CLASS, DB_URL,
				DB_USERNAME, DB_PASSWORD, 1, 1);
		assertTrue(ada.hasNext());
		Citation citation = ada.nextCitation();
		assertFalse(ada.hasNext());
		ada.cleanUpAfterRetrieval();

		// Fields follow the column order. For each tag type, the indexing_service value comes
		// before the online_producer value, and the classifiers follow. Only the last text column
		// becomes the body; the two text columns before it do not appear.
		assertEquals("url: http://example.org/1995/03/14/ferry.html\n"
				+ "title: Harbor Ferry Adds a Night Route\n"
				+ "byline: By PAUL WREN\n" + "date: 1995-03-14\n"
				+ "dayOfWeek: Tuesday\n" + "wordcount: 42\n"
				+ "column_name: About the Harbor\n"
				+ "feature_page: Transit Page\n"
				+ "newsdesk: Metropolitan Desk\n"
				+ "person: [LARK, MARINA, Lark, Marina]\n"
				+ "location: [NEW YORK HARBOR, New York Harbor]\n"
				+ "org: [HARBOR FERRY LINES, Harbor Ferry Lines]\n"
				+ "title: [Night Crossing (Film), Night Crossing]\n"
				+ "name: [Harbor Star (Ship)]\n"
				+ "biographicalCategories: [Ferry Captains]\n"
				+ "descriptors: [FERRIES]\n"
				+ "generalOnlineDescriptors: [Transportation]\n"
				+ "onlineDescriptors: [Ferries]\n"
				+ "taxonomicClassifiers: [Top/News/New York and Region]\n"
				+ "typesOfMaterial: [News]\n"
				+ "The ferry will leave the pier at midnight.\n"
				+ "Captain Marina Lark will steer it.", citation.toString());
	}

	@Test
	public void constructorsFailWhenDatabaseRefusesLogin() {
		// Appending a character makes the password differ from the configured one; both
		// constructors must turn the refused login into IllegalStateException.
		String wrongPassword = DB_PASSWORD + "x";
		assertThrows(IllegalStateException.class, () -> new ArticleDatabaseAccess(
				DB_CLASS, DB_URL, DB_USERNAME, wrongPassword));
		assertThrows(IllegalStateException.class, () -> new ArticleDatabaseAccess(
				DB_CLASS, DB_URL, DB_USERNAME, wrongPassword, 0, 5));
	}

	@Test
	public void pagePastTheEndHasNoNext() throws SQLException {
		load(ARTICLE);

		ArticleDatabaseAccess ada = new ArticleDatabaseAccess(DB_CLASS, DB_URL,
				DB_USERNAME, DB_PASSWORD, 1, 5);
		// With one stored article, the page given by 1, 5 lies past it, so hasNext is false before
		// any citation is read.
		assertFalse(ada.hasNext());
		ada.cleanUpAfterRetrieval();
	}

	@Test
	public void mainLoadsArticlePathAndEndsOnEmptyPage() throws SQLException {
		// Options are given as "--name value" pairs; only the stored url is checked afterwards.
		ArticleDatabaseAccess.main(new String[] { "--dbUrl", DB_URL,
				"--dbUsername", DB_USERNAME, "--dbPassword", DB_PASSWORD,
				"--articlePath", ARTICLE });

		assertEquals("http://example.org/1995/03/14/ferry.html\n",
				query("SELECT url FROM nytarticle"));
	}

	@Test
	public void totalCitationCountCountsStoredArticles() throws SQLException {
		load(MINIMAL, ARTICLE);

		ArticleDatabaseAccess ada = new ArticleDatabaseAccess(DB_CLASS, DB_URL,
				DB_USERNAME, DB_PASSWORD);
		assertEquals(2, ada.getTotalCitationCount());
		ada.cleanUpAfterInsertion();
	}

	@Test
	public void bodyForURLFindsStoredArticleOnly() throws SQLException {
		load(MINIMAL);

		ArticleDatabaseAccess ada = new ArticleDatabaseAccess(DB_CLASS, DB_URL,
				DB_USERNAME, DB_PASSWORD);
		assertEquals("A short note.",
				ada.getBodyForURL("http://example.org/1995/03/15/note.html"));
		// An unknown URL yields null rather than an exception.
		assertNull(ada.getBodyForURL("http://example.org/none.html"));
		ada.cleanUpAfterInsertion();
	}
}
