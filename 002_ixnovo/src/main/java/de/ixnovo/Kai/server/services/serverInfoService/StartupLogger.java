/*
 * A single instance collects formatted log records from B2Protocol into a buffer while it is
 * active. start() clears the buffer and attaches the handler, and stop() detaches it. get(token)
 * returns only the text added after a character offset, so callers can poll step by step. The
 * handler also checks the active flag, so records arriving after stop are not stored.
 */
package de.ixnovo.Kai.server.services.serverInfoService;

import de.ixnovo.Basics.B2Protocol;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;

/**
 * Sammelt die Protokollausgaben während des Starts (von start() bis stop()), damit Clients den
 * Startverlauf abholen können (ServerInfoService.getStartupLog, Fortschrittsfenster des Clients).
 */
public class StartupLogger {

    private static final StartupLogger instance = new StartupLogger();

    /**
     * StringBuffer synchronizes its methods, because logging threads append while polling threads
     * read length and substring.
     */
    private final StringBuffer log = new StringBuffer();

    /**
     * The field is volatile so that publish and isActive see the changes made by start and stop
     * without taking the lock.
     */
    private volatile boolean active = false;

    private final Handler handler = new Handler() {
        private final SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");

        {
            setLevel(Level.ALL);
            // SimpleDateFormat is not thread-safe, so the shared sdf is used only inside this
            // synchronized format method.
            setFormatter(new Formatter() {
                @Override
                public synchronized String format(LogRecord record) {
                    StringBuilder sb = new StringBuilder();
                    // Each record becomes "HH:mm:ss message" and a newline, followed by the stack
                    // trace of an attached throwable.
                    sb.append(sdf.format(new Date(record.getMillis()))).append(' ').append(formatMessage(record)).append('\n');
                    if (record.getThrown() != null) {
                        StringWriter sw = new StringWriter();
                        record.getThrown().printStackTrace(new PrintWriter(sw));
                        sb.append(sw);
                    }
                    return sb.toString();
                }
            });
        }

        @Override
        public void publish(LogRecord record) {
            if (active && isLoggable(record))
                log.append(getFormatter().format(record));
        }

        @Override
        public void flush() {
        }

        @Override
        public void close() {
        }
    };

    private StartupLogger() {
    }

    public static StartupLogger getInstance() {
        return instance;
    }

    /**
     * Beginnt das Sammeln der Protokollausgaben.
     */
    public synchronized void start() {
        if (!active) {
            // Clearing before attaching discards the previous run's text. Tokens from that run may
            // then point past the new text or into the middle of it.
            log.setLength(0);
            active = true;
            B2Protocol.getInstance().addHandler(handler);
        }
    }

    /**
     * Beendet das Sammeln; das Gesammelte bleibt abrufbar.
     */
    public synchronized void stop() {
        if (active) {
            active = false;
            B2Protocol.getInstance().removeHandler(handler);
        }
    }

    public boolean isActive() {
        return active;
    }

    /**
     * Liefert das Protokoll ab der Position token (Anzahl der schon abgeholten Zeichen).
     */
    public String get(Integer token) {
        // The token counts characters already fetched: with a length of 120 and a token of 100,
        // the last 20 characters come back and the next call passes 120. A null token starts at 0,
        // a token at or beyond the length gives "", and a negative token gives the whole log.
        int start = token == null ? 0 : token;
        if (start >= log.length())
            return "";
        return log.substring(Math.max(start, 0));
    }
}
