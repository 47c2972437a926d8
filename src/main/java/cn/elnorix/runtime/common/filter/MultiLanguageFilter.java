/*
 * Forces UTF-8 on every response, then runs the rest of the chain with the request wrapped in a
 * ContentCachingRequestWrapper and the response wrapped in a MultiLanguageHttpServletResponse.
 * Once the chain returns, the content length is set from the response wrapper's size and the
 * buffer is flushed. Any exception is logged with the request URI and rethrown.
 */
package cn.elnorix.runtime.common.filter;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.util.ContentCachingRequestWrapper;

public final class MultiLanguageFilter extends HttpServlet implements Filter {

    private static final long serialVersionUID = 4540909316344106991L;
    private static final Logger logger = LoggerFactory.getLogger(MultiLanguageFilter.class);

    @Override
    public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain chain) throws IOException, ServletException {
        HttpServletRequest httpRequest = (HttpServletRequest) servletRequest;
        final HttpServletResponse httpResponse = (HttpServletResponse) servletResponse;
        // The encoding is set on the raw response before the wrapper is built, so the wrapper
        // starts from a UTF-8 response.
        httpResponse.setCharacterEncoding("UTF-8");


        MultiLanguageHttpServletResponse mResponse = new MultiLanguageHttpServletResponse(httpRequest,httpResponse);
        try {
            ContentCachingRequestWrapper wrappedRequest = new ContentCachingRequestWrapper(httpRequest);
            chain.doFilter(wrappedRequest, mResponse);

            // This must follow chain.doFilter, because the wrapper's size is only final after
            // downstream code has written the whole body.
            mResponse.setContentLength(mResponse.getSize());
            mResponse.flushBuffer();
        } catch (Exception e) {
            logger.error("doFilter(url={})参数发生异常", httpRequest.getRequestURI(), e);
            // Rethrowing after logging lets the container still handle the failure.
            throw e;
        }
    }

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {

    }
}
