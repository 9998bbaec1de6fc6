/*
 * Wraps each response so that JavaScript, HTML and CSS bodies have every "/kai4web" replaced by
 * the application's real context path. When the application runs under "/kai4web" itself, output
 * passes through unchanged. Otherwise output for those types is buffered in memory and only
 * rewritten and forwarded on flush or close, with the content length set to the rewritten size.
 * The content type must already be set when the stream or writer is requested, because the choice
 * is made at that moment.
 */
package de.ixnovo.Kai.server.security;

import de.ixnovo.Basics.B2Protocol;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

import org.springframework.stereotype.Component;
import org.springframework.web.filter.OncePerRequestFilter;

@Component
public class ContextPathReplaceFilter extends OncePerRequestFilter {
    @Override
    protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain filterChain) throws ServletException, IOException {

        HtmlResponseWrapper capturingResponseWrapper = new HtmlResponseWrapper(response);

        filterChain.doFilter(request, capturingResponseWrapper);
    }

    private class HtmlResponseWrapper extends HttpServletResponseWrapper {
        private String contextPath;
        private boolean replaceContextPath;

        public HtmlResponseWrapper(HttpServletResponse response) {
            super(response);

            // Because the wrapper is a non-static inner class, this resolves to the enclosing
            // filter's servlet context. The root context has an empty path, so "/kai4web/app.js"
            // becomes "/app.js".
            contextPath = getServletContext().getContextPath();
            replaceContextPath = !contextPath.equals("/kai4web");
        }

        @Override
        public ServletOutputStream getOutputStream() throws IOException {
            String contentType = getContentType();
            // The startsWith check also matches values with parameters, such as
            // "text/html;charset=UTF-8".
            if ( replaceContextPath && contentType != null && (contentType.startsWith("application/javascript") || contentType.startsWith("text/html") || contentType.startsWith("text/css")) ) {
                return new ContextPathReplaceOutputStream(contextPath, super.getOutputStream());
            } else {
                return super.getOutputStream();
            }
        }

        @Override
        public PrintWriter getWriter() throws IOException {
            String contentType = getContentType();
            if ( replaceContextPath && contentType != null && (contentType.startsWith("application/javascript") || contentType.startsWith("text/html") || contentType.startsWith("text/css")) ) {
                // Each call creates a new writer with its own buffer of 256 KB initial capacity.
                return new ContextPathReplacePrintWriter(contextPath, new ByteArrayOutputStream(1024 * 256), super.getWriter());
            } else {
                return super.getWriter();
            }
        }

        private class ContextPathReplaceOutputStream extends ServletOutputStream {
            private final ServletOutputStream delegate;
            private final ByteArrayOutputStream bos;
            private final String contextPath;

            public ContextPathReplaceOutputStream(String contextPath, ServletOutputStream delegate) {
                this.delegate = delegate;
                this.bos = new ByteArrayOutputStream(1024 * 256);
                this.contextPath = contextPath;
            }

            @Override
            public void write(int b) throws IOException {
                // Array writes inherited from OutputStream call this method per byte, so every
                // byte lands in the buffer.
                bos.write(b);
            }

            @Override
            public void flush() throws IOException {
                // The buffer is decoded as UTF-8. Advancing past the inserted path keeps the loop
                // from rescanning it: with contextPath "/kai4web2", rescanning would find
                // "/kai4web" inside it again on every pass.
                StringBuilder sb = new StringBuilder(new String(bos.toByteArray(), StandardCharsets.UTF_8));
                bos.reset();
                int idx = 0;
                while ((idx = sb.indexOf("/kai4web", idx)) > -1) {
                    sb.replace(idx, idx + "/kai4web".length(), contextPath);
                    idx += contextPath.length();
                }
                byte[] bytes = sb.toString().getBytes(StandardCharsets.UTF_8);
                // Because the buffer is reset on each flush, the length covers only what was
                // written since the previous flush.
                setContentLength(bytes.length);
                delegate.write(bytes);
                delegate.flush();
            }

            @Override
            public void close() throws IOException {
                // Flushes first so buffered output reaches the delegate before it is closed.
                flush();
                bos.close();
                delegate.close();
            }

            @Override
            public boolean isReady() {
                // Readiness and write listeners are delegated, since the buffer itself never
                // blocks.
                return delegate.isReady();
            }

            @Override
            public void setWriteListener(WriteListener writeListener) {
                delegate.setWriteListener(writeListener);
            }
        }

        private class ContextPathReplacePrintWriter extends PrintWriter {
            private final PrintWriter delegate;
            private final ByteArrayOutputStream bos;
            private final String contextPath;

            public ContextPathReplacePrintWriter(String contextPath, ByteArrayOutputStream bos, PrintWriter delegate) {
                // PrintWriter writes into bos, which the flush below rewrites and forwards.
                super(bos);
                this.bos = bos;
                this.delegate = delegate;
                this.contextPath = contextPath;
            }

            @Override
            public void flush() {
                // super.flush runs first so characters still held by PrintWriter reach bos before
                // it is read.
                super.flush();
                StringBuilder sb = new StringBuilder(new String(bos.toByteArray(), StandardCharsets.UTF_8));
                int idx = 0;
                while ((idx = sb.indexOf("/kai4web", idx)) > -1) {
                    sb.replace(idx, idx + "/kai4web".length(), contextPath);
                    idx += contextPath.length();
                }

                // Logs the buffered byte count and the rewritten character count at severe level
                // on every flush.
                B2Protocol.getInstance().severe("Flush MJPW: "+bos.size()+" / "+sb.length());
                bos.reset();

                // The length is counted in the response's character encoding, the encoding the
                // delegate writer uses for the text.
                setContentLength(sb.toString().getBytes(Charset.forName(getCharacterEncoding())).length);

                delegate.write(sb.toString());
                delegate.flush();
            }

            @Override
            public void close() {
                flush();
                super.close();
                delegate.close();
            }
        }
    }
}
