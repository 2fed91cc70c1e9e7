/*
 * Integration tests that start an embedded Jetty server on a free port with three
 * TemplateProcessor mappings and check the page bodies over HTTP with java.net.http clients. Each
 * test writes its template under target/pages and asks for it through /tcl, /alt or /untranslated.
 * A new HttpClient with its own CookieManager stands for a new browser session. The server, base
 * URL and database connection are static and shared by every test, so start must finish first and
 * stop runs last. Account rows with ids above 9000 are set up for the database tests and deleted
 * both before and after the run.
 */
package us.oh.state.common.utility;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.net.CookieManager;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Calendar;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.ContextHandlerCollection;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Runs TemplateProcessor in an embedded Jetty with the shipped configuration under /tcl/ and the
 * test configuration src/test/resources/alt.properties under /alt/. The resource base is the
 * project root, so a page is asked for by its path from there; pages of a case's own are written
 * under target/pages/. The context /untranslated has no resource base, so the container translates
 * no path there. The database tests need setup-db.sh to have run.
 */
public class TemplateProcessorTest {
	static Server server;
	static String base;
	static Connection db;

	@BeforeAll
	static void start() throws Exception {
		// Port 0 makes the server bind any free port; the real port is read back after start to
		// build base.
		server = new Server(0);
		ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
		// A resource base of "." lets the container map request paths onto the working directory,
		// which is why pages are asked for by their project-relative path.
		context.setResourceBase(".");
		ServletHolder shipped = context.addServlet(TemplateProcessor.class, "/tcl/*");
		shipped.setInitParameter("config", "src/main/config/tcl.properties");
		ServletHolder alt = context.addServlet(TemplateProcessor.class, "/alt/*");
		alt.setInitParameter("config", "src/test/resources/alt.properties");
		// This context has no resource base, so it serves the same servlet without the container
		// translating paths.
		ServletContextHandler untranslated = new ServletContextHandler(ServletContextHandler.SESSIONS);
		untranslated.setContextPath("/untranslated");
		untranslated.addServlet(TemplateProcessor.class, "/*").setInitParameter("config", "src/main/config/tcl.properties");
		// The collection picks a handler by context path: /untranslated goes to the second
		// context, and every other path goes to the root context.
		server.setHandler(new ContextHandlerCollection(context, untranslated));
		server.start();
		base = "http://localhost:" + ((ServerConnector)server.getConnectors()[0]).getLocalPort();
		// write depends on this directory existing, and mkdirs leaves an existing one as it is.
		new File("target/pages").mkdirs();
		db = DriverManager.getConnection("jdbc:postgresql:hp", "dbuser", "PASSWORD");
		// The delete runs before the insert, so the insert always starts from no test rows even if
		// an earlier run stopped early. The ampersand in the second company name is what the
		// escaping assertions check.
		sql("delete from hp_account where acct_id > 9000");
		sql("insert into hp_account values (9001, 'Acme', 'Columbus', 'OH'), (9002, 'Beta & Co', 'Erie', 'PA')");
	}

	@AfterAll
	static void stop() throws Exception {
		sql("delete from hp_account where acct_id > 9000");
		db.close();
		server.stop();
	}

	/**
	 * Runs one update statement on the shared connection and passes any SQLException on to the
	 * caller.
	 */
	static void sql(String statement) throws Exception {
		Statement stmt = db.createStatement();
		stmt.executeUpdate(statement);
		stmt.close();
	}

	/** A browser: keeps its session cookie. */
	static HttpClient browser() {
		return HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
	}

	static String get(HttpClient client, String path) throws Exception {
		// Trimming drops whitespace around the template output so that exact-match assertions
		// compare only the content.
		return client.send(request(path), HttpResponse.BodyHandlers.ofString()).body().trim();
	}

	static HttpRequest request(String path) {
		return HttpRequest.newBuilder(URI.create(base + path)).build();
	}

	/** Writes a page of the case's own and returns its path. */
	static String write(String name, String text) throws Exception {
		// Files.writeString replaces any earlier file of the same name, which
		// editedTemplateIsReadAgain relies on.
		Files.writeString(new File("target/pages", name).toPath(), text);
		return "/target/pages/" + name;
	}

	/** Writes a page of the case's own and asks for it in a new session. */
	static String page(String name, String text) throws Exception {
		return get(browser(), "/tcl" + write(name, text));
	}

	// ---- pages ----

	@Test
	void substitutesParameterCommandVariableAndBackslash() throws Exception {
		String path = write("page.html", "$who [expr 6*7] $PageName \\[x]");
		String body = get(browser(), "/tcl" + path + "?who=Ann");
		// \S+ accepts any directory prefix in front of the page path, and the backslash-escaped
		// [x] comes out literally.
		assertTrue(body.matches("Ann 42 \\S+target/pages/page.html \\[x\\]"), body);
	}

	@Test
	void noFileRequested() throws Exception {
		assertEquals("No file requested, check links and configuration", get(browser(), "/tcl"));
	}

	@Test
	void editedTemplateIsReadAgain() throws Exception {
		assertEquals("old", page("edit.html", "old"));
		String path = "/tcl" + write("edit.html", "new");
		File file = new File("target/pages/edit.html");
		// Moving the modification time forward by 2000 ms makes the rewrite visible even when the
		// filesystem stores timestamps only to the second.
		file.setLastModified(file.lastModified() + 2000);
		assertEquals("new", get(browser(), path));
	}

	@Test
	void everySessionGetsTheDefaultEvaluator() throws Exception {
		String path = "/tcl" + write("session.html", "[info exists kept]");
		HttpClient first = browser();
		// kept=1 sets a variable in this session's interpreter, and the next request from the same
		// client still sees it.
		assertEquals("1", get(first, path + "?kept=1"));
		assertEquals("1", get(first, path));
		assertEquals("0", get(browser(), path));
		// invalidate_session=1 drops the session, so the variable is gone within that same
		// request.
		assertEquals("0", get(first, path + "?invalidate_session=1"));
	}

	@Test
	void oneRequestAtATimeUsesTheSessionInterpreter() throws Exception {
		// after 300 pauses between the two substitutions of $a, which leaves room for a second
		// request to overlap.
		String path = "/tcl" + write("slow.html", "$a[after 300]$a");
		HttpClient client = browser();
		assertEquals("00", get(client, path + "?a=0"));
		CompletableFuture<HttpResponse<String>> first = client.sendAsync(request(path + "?a=1"), HttpResponse.BodyHandlers.ofString());
		assertEquals("22", get(client, path + "?a=2"));
		// The first request started before a=2, yet each body repeats its own value. Requests in
		// one session therefore never interleave inside the shared interpreter.
		assertEquals("11", first.get().body().trim());
	}

	@Test
	void untranslatedPathStaysInTheWorkingDirectory() throws Exception {
		assertEquals("plain", get(browser(), "/untranslated" + write("plain.html", "plain")));
	}

	// ---- configuration keys ----

	@Test
	void configurationKeys() throws Exception {
		String path = write("alt.html", "[info commands pwd]|$ScriptRan|$Greeting|$Evaluator|[info commands weld]");
		// The expected values follow the keys in alt.properties: no pwd or weld command, and the
		// variables set by its script and settings.
		assertEquals("|yes|hello|subst|", get(browser(), "/alt" + path));
	}

	// ---- commands ----

	@Test
	void shippedPageCountsEachRequest() throws Exception {
		String path = "/tcl/src/main/webapp/index.html?name=World";
		String first = get(browser(), path);
		assertTrue(first.contains("Hello, World"), first);
		assertTrue(first.contains("Served from "), first);
		// The regex keeps the number N in "shown N times". (?s) lets .* span line breaks.
		int count = Integer.parseInt(first.replaceAll("(?s).*shown (\\d+) times.*", "$1"));
		// A new session sees N+1, so the counter belongs to the page and not to the session.
		assertTrue(get(browser(), path).contains("shown " + (count + 1) + " times"));
		Properties counters = new Properties();
		FileInputStream in = new FileInputStream("target/counters.properties");
		counters.load(in);
		in.close();
		// The counter is saved under the page's absolute path.
		assertEquals(Integer.toString(count + 1),
			counters.getProperty(new File("src/main/webapp/index.html").getAbsolutePath()));
	}

	@Test
	void includeNestsButNotItself() throws Exception {
		String path = "/alt" + write("include.html", "[include outer.html]");
		assertEquals("<hello 6 >", get(browser(), path));
		// The same output with IncludeDir and Evaluator given as request parameters shows that
		// these parameters don't change how include works.
		assertEquals("<hello 6 >", get(browser(), path + "?IncludeDir=elsewhere/&Evaluator=list"));
		String body = get(browser(), "/alt" + write("self.html", "[include self.html]"));
		assertTrue(body.startsWith("self.html cannot be nested (self.html<-"), body);
	}

	@Test
	void nowWithAndWithoutFormat() throws Exception {
		String body = page("now.html", "[now]|[now %Y]");
		int year = Calendar.getInstance().get(Calendar.YEAR);
		// Without a format, now gives Date.toString style text. With %Y, the pattern expects the
		// year after a space.
		assertTrue(body.matches("\\w{3} \\w{3} \\d\\d \\d\\d:\\d\\d:\\d\\d \\w+ " + year + "\\| " + year), body);
	}

	// ---- database ----

	@Test
	void shippedAccountsPage() throws Exception {
		String body = get(browser(), "/tcl/src/main/webapp/accounts.html");
		assertTrue(body.contains("<tr><td bgcolor=yellow>Acme<td>9001<td>Columbus<td>OH"), body);
		// The list form lists every field of each row in braces, and HTML-escapes the ampersand
		// there as well.
		assertTrue(body.contains("{{9001} {Acme} {Columbus} {OH} } {{9002} {Beta &amp; Co} {Erie} {PA} }"), body);
	}

	@Test
	void table23WithAndWithoutClause() throws Exception {
		assertEquals("<tr><td bgcolor=yellow>Beta &amp; Co<td>9002<td>Erie<td>PA",
			page("table.html", "[Table23 {where state = 'PA' and acct_id > 9000}]"));
		assertTrue(page("all.html", "[Table23]").contains("Acme<td>9001"));
		String body = page("user.html", "[set JDBC(Password) wrong][Table23]");
		// With a wrong JDBC password, the driver's error text appears in the page.
		assertTrue(body.contains("password authentication failed"), body);
	}

	@Test
	void selectListsRowsUpToTheLimit() throws Exception {
		String query = "acct_id, company from hp_account where acct_id > 9000 order by acct_id";
		assertEquals("{{9001} {Acme} } {{9002} {Beta & Co} } |acct_id company |0",
			page("select.html", "[select " + query + "]|$JDBC(ColumnNames)|$JDBC(ExceedFlag)"));
		assertEquals("1{{9001} {Acme} } |1",
			page("limit.html", "[set JDBC(Limit) 1][select " + query + "]|$JDBC(ExceedFlag)"));
	}

	@Test
	void selectErrors() throws Exception {
		assertTrue(page("args.html", "[select acct_id from]").startsWith("wrong # args"));
		String body = page("bad.html", "[select nosuch from hp_account]");
		assertTrue(body.contains("nosuch") && body.endsWith("executing select nosuch from hp_account"), body);
	}

	@Test
	void failedQueriesCloseTheirConnections() throws Exception {
		// catch lets the page render past both failing queries, and both contain "leaked" so that
		// their connections can be found in pg_stat_activity.
		page("leak.html", "[catch {select leaked from hp_account}][catch {Table23 {where leaked}}]");
		// Excluding pg_backend_pid leaves out this test's own connection, whose query text also
		// contains "leaked".
		String open = "select count(*) from pg_stat_activity where pid <> pg_backend_pid() and query like '%leaked%'";
		int left = -1;
		// The loop checks every 100 ms up to 50 times, about 5 seconds, and stops as soon as no
		// matching session is left.
		for (int i = 0; i < 50 && left != 0; i++) {
			Thread.sleep(100);
			ResultSet rs = db.createStatement().executeQuery(open);
			rs.next();
			left = rs.getInt(1);
		}
		assertEquals(0, left);
	}
}
