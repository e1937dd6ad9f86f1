/*
 * Moves news corpus articles between parsed XML documents and a relational database over JDBC, in
 * one of two modes chosen by the constructor. The four-argument constructor prepares insert
 * statements: readArticle parses a file, then consumeArticle writes the article row, reads its
 * generated key and writes semantic tag and classifier rows linked to that key. The six-argument
 * constructor runs one paged select at once and prepares per-article lookups, and hasNext and
 * nextCitation then walk that page, building a Citation from each row plus its linked tags and
 * classifiers. The connection is shared by both modes, and each mode has its own cleanup method
 * that closes that mode's statements and the connection.
 */
package org.welberen.nactem.sql;

import com.nytlabs.corpus.NYTCorpusDocument;
import com.nytlabs.corpus.NYTCorpusDocumentParser;

import java.io.File;
import java.sql.Connection;
import java.sql.Date;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.List;

import org.welberen.nactem.Citation;

public class ArticleDatabaseAccess {

	/**
	 * Seventeen placeholders in column order; consumeArticle binds them by index 1 to 17, so the
	 * column list and the bind indexes must change together.
	 */
	private static final String ARTICLE_INSERT_SQL = "INSERT INTO nytarticle(guid,url,alt_url,title,byline,slug,date,dayOfWeek,wordcount,column_name,column_number,feature_page,newsdesk,page,abstract,author_bio,body) VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?);";
	private static final String SEMTAG_INSERT_SQL = "INSERT INTO semantic_tags(articleid,source,type,name) VALUES(?,?,?,?);";
	private static final String CLASSINFO_INSERT_SQL = "INSERT INTO article_classifiers(articleid,type,data) VALUES(?,?,?);";

	/**
	 * The two placeholders are the rows to skip and the maximum rows to return, so offset 10 and
	 * size 5 gives rows 11 to 15; with no ORDER BY the database decides which rows those are.
	 */
	private static final String SELECT_ARTICLE_SQL = "SELECT * FROM nytarticle LIMIT ?, ? ;";
	private static final String SELECT_SEMANTIC_SQL = "SELECT source, type, name FROM semantic_tags WHERE articleid = ?;";
	private static final String SELECT_CLASSIFIER_SQL = "SELECT type, data FROM article_classifiers WHERE articleid = ?;";
	private static final String COUNT_ARTICLE_SQL = "SELECT COUNT(*) FROM nytarticle;";
	private static final String SELECT_BODY_SQL = "SELECT body FROM nytarticle WHERE url = ?;";

	private Connection connection = null;
	/**
	 * Set only by the paging constructor, and closed either when the page is empty or once its
	 * last row has been read, which is how hasNext detects the end.
	 */
	private ResultSet articleResultSet = null;
	private NYTCorpusDocumentParser docParser = null;

	/**
	 * These three are set only by the insert-mode constructor and stay null in retrieval mode.
	 */
	private PreparedStatement artInserter;
	private PreparedStatement semInserter;
	private PreparedStatement classInserter;

	/**
	 * These three are set only by the retrieval-mode constructor and stay null in insert mode.
	 */
	private PreparedStatement articleRetriever;
	private PreparedStatement semanticRetriever;
	private PreparedStatement classifierRetriever;

	private static final List<String> WEEKDAY_LIST = Arrays.asList("Sunday",
			"Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday");

	/**
	 * Insert-mode constructor. Loading the driver class by name registers it with DriverManager, a
	 * null username connects with the URL alone, and both checked failures are rethrown as
	 * IllegalStateException so a half-built instance is never returned.
	 */
	public ArticleDatabaseAccess(String dbClass, String dbUrl,
			String dbUsername, String dbPassword) {
		try {
			Class.forName(dbClass);
			if (dbUsername != null) {
				connection = DriverManager.getConnection(dbUrl, dbUsername,
						dbPassword);
			} else {
				connection = DriverManager.getConnection(dbUrl);
			}

			docParser = new NYTCorpusDocumentParser();
			// Asking for generated keys here is what lets consumeArticle read back the new
			// article's key for the tag and classifier rows.
			artInserter = connection.prepareStatement(ARTICLE_INSERT_SQL,
					Statement.RETURN_GENERATED_KEYS);
			semInserter = connection.prepareStatement(SEMTAG_INSERT_SQL);
			classInserter = connection.prepareStatement(CLASSINFO_INSERT_SQL);
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		} catch (SQLException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Retrieval-mode constructor; the page query runs here, so the page is fixed by startoffset
	 * and pagesize at construction time.
	 */
	public ArticleDatabaseAccess(String dbClass, String dbUrl,
			String dbUsername, String dbPassword, int startoffset, int pagesize) {
		try {
			Class.forName(dbClass);
			if (dbUsername != null) {
				connection = DriverManager.getConnection(dbUrl, dbUsername,
						dbPassword);
			} else {
				connection = DriverManager.getConnection(dbUrl);
			}

			docParser = new NYTCorpusDocumentParser();
			articleRetriever = connection.prepareStatement(SELECT_ARTICLE_SQL);
			semanticRetriever = connection
					.prepareStatement(SELECT_SEMANTIC_SQL);
			classifierRetriever = connection
					.prepareStatement(SELECT_CLASSIFIER_SQL);

			// set limit etc and get result set
			articleRetriever.setInt(1, startoffset);
			articleRetriever.setInt(2, pagesize);
			articleResultSet = articleRetriever.executeQuery();
			// isBeforeFirst is false when the page has no rows; closing the set then makes hasNext
			// return false on its first call.
			if (!articleResultSet.isBeforeFirst())
				articleResultSet.close();

		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		} catch (SQLException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Precondition: hasNext returned true. Column 1 of the row is read as the article id that keys
	 * both lookups, and classifier facets are added after the semantic ones under their own type
	 * labels. Concatenating with "" turns a SQL NULL date into the text "null" and a NULL word
	 * count into "0", since getInt yields 0 for NULL. Any SQLException is printed and null is
	 * returned.
	 */
	public Citation nextCitation() {

		Citation toReturn = null;

		try {
			articleResultSet.next();

			long articleid = articleResultSet.getLong(1);

			toReturn = new Citation();
			toReturn.setBodyText(articleResultSet.getString("body"));

			toReturn.setFieldValue("url", articleResultSet.getString("url"));
			toReturn.setFieldValue("title", articleResultSet.getString("title"));
			toReturn.setFieldValue("byline",
					articleResultSet.getString("byline"));
			// The date is stored as its string form, for example "2007-06-15".
			toReturn.setFieldValue("date", "" + articleResultSet.getDate("date"));
			toReturn.setFieldValue("dayOfWeek",
					articleResultSet.getString("dayOfWeek"));
			toReturn.setFieldValue("wordcount",
					"" + articleResultSet.getInt("wordcount"));
			toReturn.setFieldValue("column_name",
					articleResultSet.getString("column_name"));
			toReturn.setFieldValue("feature_page",
					articleResultSet.getString("feature_page"));
			toReturn.setFieldValue("newsdesk",
					articleResultSet.getString("newsdesk"));

			semanticRetriever.setLong(1, articleid);
			ResultSet srs = semanticRetriever.executeQuery();
			while (srs.next()) {
				toReturn.addFacetValue(srs.getString("type"),
						srs.getString("name"));
			}
			srs.close();

			classifierRetriever.setLong(1, articleid);
			ResultSet crs = classifierRetriever.executeQuery();
			while (crs.next()) {
				toReturn.addFacetValue(crs.getString("type"),
						crs.getString("data"));
			}

			// Closing after the last row is what ends iteration, because hasNext checks isClosed
			// first.
			if (articleResultSet.isLast())
				articleResultSet.close();

		} catch (SQLException e) {
			e.printStackTrace();
			return null;
		}

		return toReturn;
	}

	/**
	 * Checking isClosed before isLast keeps isLast from being called on a closed set. For a
	 * two-row page: before the first call the cursor is not on the last row, so true; after the
	 * first row, still true; reading the second row closes the set, so false.
	 */
	public boolean hasNext() {
		try {
			if (articleResultSet.isClosed() || articleResultSet.isLast())
				return false;
		} catch (SQLException e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	/**
	 * Counts the whole table, not the current page; returns 0 when the table is empty or the query
	 * fails.
	 */
	public int getTotalCitationCount() {
		int count = 0;
		try {
			Statement counter = connection.createStatement();
			ResultSet rs = counter.executeQuery(COUNT_ARTICLE_SQL);
			if (rs.next())
				count = rs.getInt(1);
			counter.close();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return count;
	}

	/**
	 * Only valid after the insert-mode constructor, since the retrieval statements it would
	 * otherwise need are never created there.
	 */
	public void cleanUpAfterInsertion() throws SQLException {

		artInserter.close();
		semInserter.close();
		classInserter.close();

		if (connection != null)
			connection.close();

	}

	/**
	 * Only valid after the retrieval-mode constructor, whose statements are the ones closed here.
	 */
	public void cleanUpAfterRetrieval() throws SQLException {

		articleRetriever.close();
		classifierRetriever.close();
		semanticRetriever.close();

		if (connection != null)
			connection.close();
	}

	public NYTCorpusDocument readArticle(String pathname) {
		return readArticleFromFile(new File(pathname));
	}

	public NYTCorpusDocument readArticleFromFile(File file) {
		return docParser.parseNYTCorpusDocumentFromFile(file, false);
	}

	/**
	 * Returns the executeUpdate row count, normally 1, or 0 if the article insert fails. Tags and
	 * classifiers are written only when a generated key comes back, and a failure while writing
	 * them still returns 1 because count is already set, leaving the article row in place.
	 */
	public int consumeArticle(NYTCorpusDocument aDoc) {

		int count = 0;

		try {
			artInserter.setInt(1, aDoc.getGuid());

			artInserter.setString(2, aDoc.getUrl().toString());

			// A missing alternate URL is stored as an empty string rather than NULL.
			artInserter.setString(3, aDoc.getAlternateURL() == null ? ""
					: aDoc.getAlternateURL().toString());

			artInserter.setString(4, aDoc.getHeadline());
			artInserter.setString(5, aDoc.getByline());
			artInserter.setString(6, aDoc.getSlug());
			// The publication date is carried over through its epoch milliseconds into a SQL date.
			artInserter.setDate(7, new Date(aDoc.getPublicationDate().getTime()));

			String dayOfWeek = aDoc.getDayOfWeek();
			// Any value other than the seven English day names, including null, is stored as
			// "unreadable".
			if (!WEEKDAY_LIST.contains(dayOfWeek)) {
				dayOfWeek = "unreadable";
			}
			artInserter.setString(8, dayOfWeek);

			// If the word count is null, unboxing it to int throws NullPointerException, and 0 is
			// stored instead.
			try {
				artInserter.setInt(9, aDoc.getWordCount());
			} catch (NullPointerException npe) {
				artInserter.setInt(9, 0);
			}
			artInserter.setString(10, aDoc.getColumnName());
			try {
				// Same null handling as the word count, but a missing column number is stored as
				// -1, not 0.
				artInserter.setInt(11, aDoc.getColumnNumber());
			} catch (NullPointerException npe) {
				artInserter.setInt(11, -1);
			}
			artInserter.setString(12, aDoc.getFeaturePage());
			artInserter.setString(13, aDoc.getNewsDesk());

			try {
				// A missing page is also stored as -1.
				artInserter.setInt(14, aDoc.getPage());
			} catch (NullPointerException npe) {
				artInserter.setInt(14, -1);
			}

			artInserter.setString(15, aDoc.getArticleAbstract());
			artInserter.setString(16, aDoc.getAuthorBiography());
			artInserter.setString(17, aDoc.getBody());

			count = artInserter.executeUpdate();

			// get the generated primary key for use in association tables
			ResultSet genKeyRS = artInserter.getGeneratedKeys();
			if (genKeyRS.next()) {

				long genKeyValue = genKeyRS.getLong(1);

				consumeSemTags(genKeyValue, aDoc);
				consumeClassifications(genKeyValue, aDoc);

			}

		} catch (SQLException e) {
			e.printStackTrace();
		}

		return count;
	}

	/**
	 * Writes one classifier row per string in each of six lists, labelled with the list's name; an
	 * empty list writes nothing, and each row is executed on its own, so a failure partway leaves
	 * the earlier rows written.
	 */
	private void consumeClassifications(long genKeyValue, NYTCorpusDocument aDoc)
			throws SQLException {
		// biographical cat
		List<String> bioCategories = aDoc.getBiographicalCategories();
		for (String cat : bioCategories) {
			classInserter.setLong(1, genKeyValue);
			classInserter.setString(2, "biographicalCategories");
			classInserter.setString(3, cat);
			classInserter.executeUpdate();
		}

		// decsriptors
		List<String> descriptors = aDoc.getDescriptors();
		for (String cat : descriptors) {
			classInserter.setLong(1, genKeyValue);
			classInserter.setString(2, "descriptors");
			classInserter.setString(3, cat);
			classInserter.executeUpdate();
		}

		// gen online descriptors
		List<String> goDescriptors = aDoc.getGeneralOnlineDescriptors();
		for (String cat : goDescriptors) {
			classInserter.setLong(1, genKeyValue);
			classInserter.setString(2, "generalOnlineDescriptors");
			classInserter.setString(3, cat);
			classInserter.executeUpdate();
		}

		List<String> oDescriptors = aDoc.getOnlineDescriptors();
		for (String cat : oDescriptors) {
			classInserter.setLong(1, genKeyValue);
			classInserter.setString(2, "onlineDescriptors");
			classInserter.setString(3, cat);
			classInserter.executeUpdate();
		}

		List<String> taxa = aDoc.getTaxonomicClassifiers();
		for (String cat : taxa) {
			classInserter.setLong(1, genKeyValue);
			classInserter.setString(2, "taxonomicClassifiers");
			classInserter.setString(3, cat);
			classInserter.executeUpdate();
		}

		List<String> materialTypes = aDoc.getTypesOfMaterial();
		for (String cat : materialTypes) {
			classInserter.setLong(1, genKeyValue);
			classInserter.setString(2, "typesOfMaterial");
			classInserter.setString(3, cat);
			classInserter.executeUpdate();
		}

	}

	/**
	 * Writes one tag row per string in nine lists. The source column separates indexing-service
	 * entries from online-producer entries, and the type is person, location, org, title or name;
	 * names come only from the indexing service.
	 */
	private void consumeSemTags(long genKeyValue, NYTCorpusDocument aDoc)
			throws SQLException {
		// people
		List<String> people = aDoc.getPeople();
		for (String namedent : people) {
			semInserter.setLong(1, genKeyValue);
			semInserter.setString(2, "indexing_service");
			semInserter.setString(3, "person");
			semInserter.setString(4, namedent);
			semInserter.executeUpdate();
		}

		List<String> olPeople = aDoc.getOnlinePeople();
		for (String namedent : olPeople) {
			semInserter.setLong(1, genKeyValue);
			semInserter.setString(2, "online_producer");
			semInserter.setString(3, "person");
			semInserter.setString(4, namedent);
			semInserter.executeUpdate();
		}

		// locations
		List<String> places = aDoc.getLocations();
		for (String namedent : places) {
			semInserter.setLong(1, genKeyValue);
			semInserter.setString(2, "indexing_service");
			semInserter.setString(3, "location");
			semInserter.setString(4, namedent);
			semInserter.executeUpdate();
		}

		List<String> olPlaces = aDoc.getOnlineLocations();
		for (String namedent : olPlaces) {
			semInserter.setLong(1, genKeyValue);
			semInserter.setString(2, "online_producer");
			semInserter.setString(3, "location");
			semInserter.setString(4, namedent);
			semInserter.executeUpdate();
		}

		// organizations
		List<String> orgs = aDoc.getOrganizations();
		for (String namedent : orgs) {
			semInserter.setLong(1, genKeyValue);
			semInserter.setString(2, "indexing_service");
			semInserter.setString(3, "org");
			semInserter.setString(4, namedent);
			semInserter.executeUpdate();
		}

		List<String> olOrgs = aDoc.getOnlineOrganizations();
		for (String namedent : olOrgs) {
			semInserter.setLong(1, genKeyValue);
			semInserter.setString(2, "online_producer");
			semInserter.setString(3, "org");
			semInserter.setString(4, namedent);
			semInserter.executeUpdate();
		}

		// titles
		List<String> titles = aDoc.getTitles();
		for (String namedent : titles) {
			semInserter.setLong(1, genKeyValue);
			semInserter.setString(2, "indexing_service");
			semInserter.setString(3, "title");
			semInserter.setString(4, namedent);
			semInserter.executeUpdate();
		}

		List<String> olTitles = aDoc.getOnlineTitles();
		for (String namedent : olTitles) {
			semInserter.setLong(1, genKeyValue);
			semInserter.setString(2, "online_producer");
			semInserter.setString(3, "title");
			semInserter.setString(4, namedent);
			semInserter.executeUpdate();
		}

		// names
		List<String> names = aDoc.getNames();
		for (String namedent : names) {
			semInserter.setLong(1, genKeyValue);
			semInserter.setString(2, "indexing_service");
			semInserter.setString(3, "name");
			semInserter.setString(4, namedent);
			semInserter.executeUpdate();
		}
	}

	/**
	 * Prepares a fresh statement on each call and returns the first matching body, or null when no
	 * row matches or the query fails.
	 */
	public String getBodyForURL(String url) {

		String body = null;
		try {
			PreparedStatement bodyRetriever = connection
					.prepareStatement(SELECT_BODY_SQL);
			bodyRetriever.setString(1, url);
			ResultSet rs = bodyRetriever.executeQuery();
			if (rs.next())
				body = rs.getString("body");
			bodyRetriever.close();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return body;
	}

	/**
	 * Each recognised flag takes the following argument as its value, and unrecognised arguments
	 * are skipped. With --articlePath, one file is loaded first in insert mode; a separate
	 * retrieval-mode instance then prints a page of five articles.
	 */
	public static void main(String[] args) throws SQLException {

		String dbClass = "com.mysql.jdbc.Driver";
		String dbUrl = "jdbc:mysql://dbhost.example:3306/welberen?useUnicode=true&characterEncoding=UTF8";
		String dbUsername = "<db-username>";
		String dbPassword = "<db-password>";
		String articlePath = "";

		for (int i = 0; i < args.length; i++) {
			if (args[i].equals("--dbClass")) {
				dbClass = args[++i];
			} else if (args[i].equals("--dbUrl")) {
				dbUrl = args[++i];
			} else if (args[i].equals("--dbUsername")) {
				dbUsername = args[++i];
			} else if (args[i].equals("--dbPassword")) {
				dbPassword = args[++i];
			} else if (args[i].equals("--articlePath")) {
				articlePath = args[++i];
			} 
		}

		// This only prints a message; execution continues in both branches.
		if (dbUrl == null) {
			System.err.println("No database specified!");
		} else {

			System.out.println("Retriving articles from " + dbUrl);
		}

		if (!articlePath.isEmpty()) {
			ArticleDatabaseAccess loader = new ArticleDatabaseAccess(dbClass,
					dbUrl, dbUsername, dbPassword);
			int inserted = loader.consumeArticle(loader
					.readArticle(articlePath));
			System.out.println("Inserted " + inserted + " rows from "
					+ articlePath);
			loader.cleanUpAfterInsertion();
		}

		// A second connection is opened because each instance works in only one mode.
		ArticleDatabaseAccess ada = new ArticleDatabaseAccess(dbClass, dbUrl,
				dbUsername, dbPassword, 132456, 5);

		while (ada.hasNext()) {
			Citation nextCit = ada.nextCitation();
			System.out.println(nextCit.toString());
		}

		ada.cleanUpAfterRetrieval();
	}
}
