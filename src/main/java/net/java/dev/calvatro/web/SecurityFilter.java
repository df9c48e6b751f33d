/*
 * Reads every role-name element from the web deployment descriptor into one shared set when the
 * filter starts. Then, for each request that already has a session, it passes a wrapper down the
 * chain that answers role checks from roles stored in that session. init must run before doFilter,
 * since the set starts empty and is filled only there. Requests without a session pass through
 * unwrapped, and no session is created for them. Parse and read failures are rethrown unchecked as
 * SysLevelException.
 */
package net.java.dev.calvatro.web;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Set;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import net.java.dev.calvatro.SysLevelException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class SecurityFilter implements Filter {

    private final static String ELE_ROLENAME = "role-name";
    private final static String RES_WEBDD = "/WEB-INF/web.xml";

    protected final Log log = LogFactory.getLog(getClass());

    /**
     * Shared by reference with every wrapper the filter creates; written only in init.
     */
    protected final Set allRoles = new HashSet();

    /**
     * This implementation stores all roles found within the
     * web deployment descriptor declaration as 'allroles'.
     */
    public void init(FilterConfig config) throws ServletException {
        InputStream webDD = config.getServletContext().getResourceAsStream(RES_WEBDD);
        Document doc = parseWebDDFile(webDD);
        // Matches role-name at any depth, for example under both security-role and
        // auth-constraint, and the set collapses repeated names.
        NodeList nl = doc.getElementsByTagName(ELE_ROLENAME);
        for (int i=0 ; i < nl.getLength() ; i++) {
            Element ele = (Element) nl.item(i);
            // The first child's value is the element's text, taken as is without trimming, so
            // surrounding whitespace becomes part of the role name.
            allRoles.add(ele.getFirstChild().getNodeValue());
        }
        if (log.isDebugEnabled())
            log.debug("init: role found: " + allRoles);
    }

    private Document parseWebDDFile(InputStream is) {
        // try-with-resources closes the descriptor stream whether parsing succeeds or throws.
        try (InputStream in = is) {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            DocumentBuilder db = dbf.newDocumentBuilder();
            return db.parse(in);
        }
        catch (ParserConfigurationException e) {
            // Checked exceptions are wrapped so init need not declare or convert them.
            throw new SysLevelException(e);
        }
        catch (SAXException e) {
            throw new SysLevelException(e);
        }
        catch (IOException e) {
            throw new SysLevelException(e);
        }
    }


    /**
     * This methods intercepts the servlet's request and, when a session
     * exists, passes an enriched (wrapped) version of it down the chain.
     */
    public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain) throws IOException, ServletException {
        HttpServletRequest httpReq = (HttpServletRequest) req;
        // Passing false looks up an existing session without creating one for anonymous requests.
        HttpSession session = httpReq.getSession(false);
        HttpServletRequest filteredRequest;
        if (session != null) {
            filteredRequest = createSecuredServletRequest(httpReq, session);
        }
        else
            filteredRequest = httpReq;
        chain.doFilter(filteredRequest, res);
    }

    /**
     * Subclasses can override this factory to return their own wrapper type.
     */
    protected SecuredServletRequest createSecuredServletRequest(HttpServletRequest httpReq, HttpSession session) {
        return new SecuredServletRequest(httpReq, session, allRoles);
    }


    public void destroy() {}
}
