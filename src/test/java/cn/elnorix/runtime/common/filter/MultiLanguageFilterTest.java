/*
 * Unit tests for MultiLanguageFilter that use Spring mock requests and responses, with the filter
 * chain supplied as a lambda.
 */
package cn.elnorix.runtime.common.filter;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.charset.StandardCharsets;

import javax.servlet.ServletException;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

class MultiLanguageFilterTest {

    @Test
    void chineseTextIsSentAsUtf8WithItsByteCount() throws Exception {
        MockHttpServletResponse response = new MockHttpServletResponse();
        // The chain writes characters through the wrapped response's writer, and the filter must
        // emit them as UTF-8.
        new MultiLanguageFilter().doFilter(new MockHttpServletRequest(), response,
                (request, filtered) -> filtered.getWriter().write("多语言响应"));

        byte[] expected = "多语言响应".getBytes(StandardCharsets.UTF_8);
        assertArrayEquals(expected, response.getContentAsByteArray());
        // The content length must equal the byte count, which is 15 for these five characters, not
        // the character count of 5.
        assertEquals(expected.length, response.getContentLength());
    }

    @Test
    void failureInTheChainReachesTheContainer() {
        // A failing chain must pass its ServletException on to the caller rather than lose it
        // during buffering.
        assertThrows(ServletException.class, () -> new MultiLanguageFilter().doFilter(new MockHttpServletRequest(),
                new MockHttpServletResponse(), (request, filtered) -> {
                    throw new ServletException("处理失败");
                }));
    }
}
