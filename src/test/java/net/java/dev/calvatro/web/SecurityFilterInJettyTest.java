/*
 * Starts one embedded Jetty server for the whole class and deploys the webapp directory with
 * annotation scanning and a file-backed login realm. It then drives the app with plain HTTP
 * requests. Each test keeps its session cookie in a one-element array that get() reads and
 * updates, so consecutive calls share one session. Responses are compared with the text that
 * page() builds from a principal name and three role flags.
 */
package net.java.dev.calvatro.web;

import static org.junit.Assert.assertEquals;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.Base64;
import java.util.Scanner;

import org.eclipse.jetty.annotations.AnnotationConfiguration;
import org.eclipse.jetty.security.HashLoginService;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.Configuration;
import org.eclipse.jetty.webapp.JettyWebXmlConfiguration;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs the example web app of src/main/webapp in Jetty and checks the filter over HTTP.
 */
public class SecurityFilterInJettyTest {

    private static Server server;
    private static String base;

    @BeforeClass
    public static void start() throws Exception {
        // Port 0 lets the system choose a free port, and the real port is read back after start.
        server = new Server(new InetSocketAddress("127.0.0.1", 0));
        server.addBean(new HashLoginService("example", "src/main/jetty/realm.properties"));
        // Puts annotation scanning into the default configuration list just ahead of
        // JettyWebXmlConfiguration, so annotated webapp classes are found at deployment.
        Configuration.ClassList.setServerDefault(server).addBefore(
                JettyWebXmlConfiguration.class.getName(), AnnotationConfiguration.class.getName());
        server.setHandler(new WebAppContext("src/main/webapp", "/"));
        server.start();
        base = "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort();
    }

    @AfterClass
    public static void stop() throws Exception {
        server.stop();
    }

    @Test
    public void signedInPrincipalAndDeclaredRolesStayForTheSession() throws IOException {
        assertEquals(page("alice", true, true, false), signInThenGetRoot("alice"));
        assertEquals(page("bob", true, false, false), signInThenGetRoot("bob"));
        // Signing in as alice and then bob on one session leaves bob's principal and roles, so a
        // later sign-in replaces the saved ones.
        assertEquals(page("bob", true, false, false), signInThenGetRoot("alice", "bob"));
    }

    @Test
    public void requestWithoutSessionGetsTheContainersRoles() throws IOException {
        // An empty holder sends no cookie, and here the expected page reports auditor as true,
        // unlike the session-based cases.
        assertEquals(page("alice", true, true, true), get("/secure/", "alice", new String[1]));
    }

    @Test
    public void sessionWithoutSignInHasNoPrincipalNorRoles() throws IOException {
        String[] session = new String[1];
        get("/", null, session);
        // The first request above only collects a session cookie, and this second request on that
        // session shows no principal and all flags false.
        assertEquals(page("", false, false, false), get("/", null, session));
    }

    private String signInThenGetRoot(String... users) throws IOException {
        String[] session = new String[1];
        for (String user : users) {
            get("/secure/", user, session);     // first user: no session yet, unwrapped; the page starts one
            get("/secure/", user, session);     // wrapped: principal and roles saved in the session
        }
        return get("/", null, session);
    }

    private String get(String path, String user, String[] session) throws IOException {
        HttpURLConnection con = (HttpURLConnection) new URL(base + path).openConnection();
        if (user != null)
            con.setRequestProperty("Authorization",
                    "Basic " + Base64.getEncoder().encodeToString((user + ":secret").getBytes("UTF-8")));
        if (session[0] != null)
            con.setRequestProperty("Cookie", session[0]);
        // Reading a header sends the request, and only the name=value part before the first
        // semicolon is kept, replacing any earlier cookie.
        String setCookie = con.getHeaderField("Set-Cookie");
        if (setCookie != null)
            session[0] = setCookie.split(";")[0];
        try (Scanner s = new Scanner(con.getInputStream(), "UTF-8")) {
            // Because \\A matches only at the start of input, next() returns the whole body as one
            // token.
            return s.useDelimiter("\\A").next();
        }
    }

    private static String page(String principal, boolean user, boolean admin, boolean auditor) {
        return "principal: " + principal + "\nuser: " + user + "\nadmin: " + admin + "\nauditor: " + auditor + "\n";
    }
}
