/*
 * Response wrapper that keeps everything the application writes in an in-memory buffer instead of
 * sending it, so the byte count is known before any output leaves. The stream and the writer both
 * feed the same buffer. getSize flushes the writer first so that pending characters are counted.
 * flushBuffer copies the buffer to the wrapped response and clears it.
 */
package cn.elnorix.runtime.common.filter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;

import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

/**
 * 缓存响应内容，由 MultiLanguageFilter 计算长度后再输出
 */
public class MultiLanguageHttpServletResponse extends HttpServletResponseWrapper {

    private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    private ServletOutputStream outputStream;
    private PrintWriter writer;

    public MultiLanguageHttpServletResponse(HttpServletRequest request, HttpServletResponse response) {
        super(response);
    }

    @Override
    public ServletOutputStream getOutputStream() {
        if (outputStream == null) {
            outputStream = new ServletOutputStream() {
                @Override
                public boolean isReady() {
                    return true;
                }

                @Override
                public void setWriteListener(WriteListener writeListener) {
                }

                @Override
                public void write(int b) {
                    buffer.write(b);
                }

                @Override
                public void write(byte[] b, int off, int len) {
                    buffer.write(b, off, len);
                }
            };
        }
        return outputStream;
    }

    @Override
    public PrintWriter getWriter() throws IOException {
        if (writer == null) {
            // Encodes with the response's character encoding at the moment of the first getWriter
            // call, so the encoding must be set before then; under UTF-8, five CJK characters
            // become 15 buffered bytes.
            writer = new PrintWriter(new OutputStreamWriter(buffer, getCharacterEncoding()));
        }
        return writer;
    }

    /**
     * 已缓存的字节数
     */
    public int getSize() {
        // Without this flush, characters still held inside the writer would be missing from the
        // count.
        if (writer != null) {
            writer.flush();
        }
        return buffer.size();
    }

    /**
     * 把缓存的内容写到原响应，写过的内容不再重复输出
     */
    @Override
    public void flushBuffer() throws IOException {
        if (getSize() > 0) {
            buffer.writeTo(getResponse().getOutputStream());
            buffer.reset();
        }
        // Flushes the wrapped response after the copy so the bytes just written are pushed on.
        super.flushBuffer();
    }
}
