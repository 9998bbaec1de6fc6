package de.ixnovo.Kai.server.security;

import de.ixnovo.Basics.B2Protocol;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletOutputStream;
import jakarta.servlet.WriteListener;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpServletResponseWrapper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import org.springframework.stereotype.Component;
import org.springframework.web.filter.OncePerRequestFilter;

/**
 * baut zur Laufzeit über einen Filter den ContextPath von /kai4web nach /rootcontext um
 *
 */
@Component
public class ContextPathReplaceFilter extends OncePerRequestFilter {
    /**
     * This is only the initial capacity. The buffer grows to hold the whole body until it is
     * flushed.
     */
    private final int BUFFER_SIZE = 8192;

    /**
     * @param request     the request to process
     * @param response    the response associated with the request
     * @param filterChain provides access to the next filter in the chain for this filter to pass the request and response
     *                    to for further processing
     */
    @Override
    protected void doFilterInternal(
            HttpServletRequest request,
            HttpServletResponse response,
            FilterChain filterChain) throws ServletException, IOException {
        // Every response is wrapped. Whether its body gets rewritten is decided only when the
        // servlet asks for a stream or writer.
        filterChain.doFilter(request, new HtmlResponseWrapper(request.getRequestURI(), response));
    }

    private class HtmlResponseWrapper extends HttpServletResponseWrapper {
        private final String contextPath;
        private final boolean replaceContextPath;

        public HtmlResponseWrapper(String requestUri, HttpServletResponse response) {
            super(response);
            // The context path is read once for each response. If the application runs under
            // /kai4web itself, no rewriting takes place.
            contextPath = getServletContext().getContextPath();
            replaceContextPath = !contextPath.equals("/kai4web");
        }

        @Override
        public ServletOutputStream getOutputStream() throws IOException {
            String contentType = getContentType();
            // The content type must already be set when the body stream is requested. Otherwise
            // the body passes through unrewritten. Only JavaScript, HTML and CSS are rewritten.
            if (replaceContextPath && contentType != null && (contentType.startsWith("application/javascript") || contentType.startsWith("text" +
                    "/javascript") || contentType.startsWith("text/html") || contentType.startsWith("text/css"))) {
                return new ContextPathReplaceOutputStream(contextPath, new ByteArrayOutputStream(BUFFER_SIZE), super.getOutputStream());
            } else {
                return super.getOutputStream();
            }
        }

        @Override
        public PrintWriter getWriter() throws IOException {
            String contentType = getContentType();
            if (replaceContextPath && contentType != null && (contentType.startsWith("application/javascript") || contentType.startsWith("text" +
                    "/javascript") || contentType.startsWith("text/html") || contentType.startsWith("text/css"))) {
                return new ContextPathReplacePrintWriter(contextPath, new ByteArrayOutputStream(BUFFER_SIZE), super.getWriter());
            } else {
                return super.getWriter();
            }
        }

        /**
         * Collects the whole body, replaces /kai4web with the real context path, and writes the
         * result to the wrapped stream.
         */
        private class ContextPathReplaceOutputStream extends ServletOutputStream {
            private final ServletOutputStream delegate;
            private final ByteArrayOutputStream bos;
            private final String contextPath;

            public ContextPathReplaceOutputStream(String contextPath, ByteArrayOutputStream bos, ServletOutputStream
                    outputStream) {
                this.delegate = outputStream;
                this.bos = bos;
                this.contextPath = contextPath;
            }

            /**
             * Writes the specified byte to this output stream. The general
             * contract for <code>write</code> is that one byte is written
             * to the output stream. The byte to be written is the eight
             * low-order bits of the argument <code>b</code>. The 24
             * high-order bits of <code>b</code> are ignored.
             * <p>
             * Subclasses of <code>OutputStream</code> must provide an
             * implementation for this method.
             *
             * @param b the <code>byte</code>.
             * @throws IOException if an I/O error occurs. In particular,
             *                     an <code>IOException</code> may be thrown if the
             *                     output stream has been closed.
             */
            @Override
            public void write(int b) throws IOException {
                // Bytes are only collected in the buffer. Nothing reaches the client until flush()
                // or close() runs.
                bos.write(b);
            }

            @Override
            public void flush() throws IOException {
                StringBuilder sb = new StringBuilder(new String(bos.toByteArray(), StandardCharsets.UTF_8));
                int idx = 0;
                // 8 is the length of "/kai4web". The index moves past the inserted text, so a
                // replacement is never scanned again. For example, with context path "/app",
                // "src=/kai4web/a.js" becomes "src=/app/a.js".
                while ((idx = sb.indexOf("/kai4web", idx)) > -1) {
                    sb.replace(idx, idx + 8, contextPath);
                    idx += contextPath.length();
                }
                byte[] r = sb.toString().getBytes(StandardCharsets.UTF_8);
                // The content length is set to the rewritten byte count because replacing changes
                // the size. With "/app", each occurrence is 4 bytes shorter.
                setContentLength(r.length);
                delegate.write(r);
                delegate.flush();
                // The buffer is cleared after each flush so a later flush or close does not send
                // the same content again.
                bos.reset();
            }

            @Override
            public void close() throws IOException {
                // Pending bytes are flushed before the buffer and the underlying stream are
                // closed.
                flush();
                bos.close();
                delegate.close();
            }

            /**
             * Checks if the <code>ServletOutputStream</code> ready for
             * non-blocking IO.
             *
             * @return <code>true</code> if this output stream is ready for
             * non-blocking IO, or <code>false</code> otherwise
             */
            @Override
            public boolean isReady() {
                // Non-blocking readiness and write listeners are delegated to the real stream.
                return delegate.isReady();
            }

            /**
             * Instructs the <code>ServletOutputStream</code> to invoke the provided
             * {@link WriteListener} when it is possible to write.<br>
             * The container will call {@link WriteListener#onWritePossible} as
             * long as there is data that can be written and {@link #isReady} is true.
             *
             * @param writeListener the {@link WriteListener}
             * @throws IllegalStateException If the request is not in asynchronous mode
             * @throws NullPointerException  If <tt>writeListener</tt> is <tt>null</tt>.
             * @throws IllegalArgumentException  If the associated request is neither upgraded
             * nor asynchronous
             */
            @Override
            public void setWriteListener(WriteListener writeListener) {
                delegate.setWriteListener(writeListener);
            }
        }

        /**
         * Writer variant: super(bos) sends every print and write into the buffer instead of the
         * client.
         */
        private class ContextPathReplacePrintWriter extends PrintWriter {
            private final PrintWriter delegate;
            private final ByteArrayOutputStream bos;
            private final String contextPath;

            public ContextPathReplacePrintWriter(String contextPath, ByteArrayOutputStream bos, PrintWriter printWriter) {
                super(bos);
                this.bos = bos;
                delegate = printWriter;
                this.contextPath = contextPath;
            }

            @Override
            public void flush() {
                // The PrintWriter's own buffered characters must be pushed into bos first.
                // Otherwise the rewrite would miss recently written text.
                super.flush();
                StringBuilder sb = new StringBuilder(new String(bos.toByteArray(), StandardCharsets.UTF_8));
                int idx = 0;
                while ((idx = sb.indexOf("/kai4web", idx)) > -1) {
                    sb.replace(idx, idx + 8, contextPath);
                    idx += contextPath.length();
                }
                B2Protocol.getInstance().severe("Flush MJPW: " + bos.size() + " / " + sb.length());
                // The length is counted in the response's character encoding, which is the
                // encoding the delegate writer uses, not the UTF-8 used for the buffer.
                setContentLength(sb.toString().getBytes(Charset.forName(getCharacterEncoding())).length);
                delegate.write(sb.toString());
                delegate.flush();
                bos.reset();
            }

            @Override
            public void close() {
                // The order matters: rewrite and send first, then close the buffer writer, then
                // the real writer.
                flush();
                super.close();
                delegate.close();
            }
        }

    }

}
