/*
 * Tests the filter with Mockito mocks and no container. One test checks how init reports an
 * unparseable descriptor, and the other checks that the wrapper built by an overriding subclass is
 * what the chain receives.
 */
package net.java.dev.calvatro.web;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.RETURNS_DEEP_STUBS;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import java.io.ByteArrayInputStream;

import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import net.java.dev.calvatro.SysLevelException;

import org.junit.Test;
import org.xml.sax.SAXException;

public class SecurityFilterTest {

    @Test
    public void initRethrowsParseFailureAsSysLevelException() throws Exception {
        // Deep stubs make getServletContext() return a mock itself, so its resource lookup can be
        // stubbed directly.
        FilterConfig config = mock(FilterConfig.class, RETURNS_DEEP_STUBS);
        // The unclosed root element makes any descriptor the filter loads fail to parse.
        when(config.getServletContext().getResourceAsStream(anyString()))
                .thenReturn(new ByteArrayInputStream("<web-app>".getBytes("UTF-8")));
        try {
            new SecurityFilter().init(config);
            fail("init accepted a broken descriptor");
        }
        catch (SysLevelException e) {
            assertTrue(e.getCause() instanceof SAXException);
        }
    }

    @Test
    public void subclassWrapperIsHandedDownTheChain() throws Exception {
        // A one-element array lets the anonymous subclass hand back the instance it built, because
        // locals it captures must be effectively final.
        final SecuredServletRequest[] created = new SecuredServletRequest[1];
        SecurityFilter filter = new SecurityFilter() {
            protected SecuredServletRequest createSecuredServletRequest(HttpServletRequest req, HttpSession session) {
                return created[0] = new SecuredServletRequest(req, session, allRoles) {};
            }
        };
        HttpServletRequest req = mock(HttpServletRequest.class);
        when(req.getSession(false)).thenReturn(mock(HttpSession.class));
        ServletResponse res = mock(ServletResponse.class);
        FilterChain chain = mock(FilterChain.class);
        filter.doFilter(req, res, chain);
        // This passes only if the chain receives the very instance that the factory returned, not
        // the original request.
        verify(chain).doFilter(created[0], res);
    }
}
