package net.java.dev.calvatro.web;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.RETURNS_DEEP_STUBS;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import java.io.ByteArrayInputStream;

import javax.servlet.FilterConfig;

import net.java.dev.calvatro.SysLevelException;

import org.junit.Test;
import org.xml.sax.SAXException;

public class SecurityFilterTest {

    @Test
    public void initRethrowsParseFailureAsSysLevelException() throws Exception {
        FilterConfig config = mock(FilterConfig.class, RETURNS_DEEP_STUBS);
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
}
