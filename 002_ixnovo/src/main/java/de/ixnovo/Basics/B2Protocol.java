package de.ixnovo.Basics;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.StreamHandler;

/**
 * Protokollierung des Programms (Singleton auf Basis von java.util.logging).
 * Neben den Java-Stufen kennt das Protokoll die alten BTF-Stufen (int): 0 = SEVERE,
 * 50 = WARNING, 100 = INFO (Standard), 150 = CONFIG, 200 = FINE, 300 = FINER, 400 = FINEST.
 * Die Startstufe kommt aus dem Parameter "Kai_LogLevel" (BTF-Zahl oder Java-Name).
 */
public class B2Protocol extends Logger
{
	private static B2Protocol instance;

	private final Handler handler;
	private boolean logThreadName = false;
	private final Map<String, Long> timer = new HashMap<>();

	private B2Protocol()
	{
		super("de.ixnovo.Basics.B2Protocol", null);
		// Without this, records would also reach the parent handlers and could be printed twice.
		setUseParentHandlers(false);

		handler = new StreamHandler(System.out, new Formatter()
		{
			// SimpleDateFormat is not thread-safe; the synchronized format method lets only one
			// thread at a time use this shared instance.
			private final SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss.SSS");

			@Override
			public synchronized String format(LogRecord record)
			{
				StringBuilder sb = new StringBuilder();
				sb.append(sdf.format(new Date(record.getMillis()))).append(' ');
				sb.append(record.getLevel().getName()).append(' ');
				// Read at format time from the current thread; StreamHandler publishes
				// synchronously, so this is the thread that logged.
				if (logThreadName)
					sb.append('[').append(Thread.currentThread().getName()).append("] ");
				sb.append(formatMessage(record)).append(System.lineSeparator());
				if (record.getThrown() != null)
				{
					StringWriter sw = new StringWriter();
					record.getThrown().printStackTrace(new PrintWriter(sw));
					sb.append(sw);
				}
				return sb.toString();
			}
		})
		{
			@Override
			public synchronized void publish(LogRecord record)
			{
				super.publish(record);
				// Flushing after every record makes each line appear at once instead of waiting in
				// the stream buffer.
				flush();
			}
		};
		// The handler accepts everything, so only the logger's own level filters.
		handler.setLevel(Level.ALL);
		addHandler(handler);

		// Read once, on the first getInstance call; the default 100 means INFO.
		String level = B2Parameter.getInstance().get("Kai_LogLevel", "100").trim();
		try
		{
			super.setLevel(convertBTF2JavaLogLevel(Integer.parseInt(level)));
		}
		catch (NumberFormatException e)
		{
			// Not a number, so it must be a Java level name; an unknown or empty name makes
			// Level.parse throw and the singleton is not created.
			super.setLevel(Level.parse(level));
		}
	}

	public static synchronized B2Protocol getInstance()
	{
		if (instance == null)
			instance = new B2Protocol();
		return instance;
	}

	// ------------------------------------------------------------------ Stufen

	/**
	 * Wandelt eine BTF-Stufe in eine Java-Stufe.
	 */
	public static Level convertBTF2JavaLogLevel(int btfLevel)
	{
		// Values between steps go to the next finer Java level: 120 gives CONFIG, 250 gives FINER,
		// anything above 300 FINEST, negatives SEVERE.
		if (btfLevel <= 0)
			return Level.SEVERE;
		if (btfLevel <= 50)
			return Level.WARNING;
		if (btfLevel <= 100)
			return Level.INFO;
		if (btfLevel <= 150)
			return Level.CONFIG;
		if (btfLevel <= 200)
			return Level.FINE;
		if (btfLevel <= 300)
			return Level.FINER;
		return Level.FINEST;
	}

	/**
	 * Wandelt eine Java-Stufe in eine BTF-Stufe.
	 */
	public static int convertJava2BTFLogLevel(Level level)
	{
		// Java levels between steps round to the coarser BTF value: OFF gives 0, ALL gives 400.
		// BTF 120 goes to CONFIG and comes back as 150.
		int value = level.intValue();
		if (value >= Level.SEVERE.intValue())
			return 0;
		if (value >= Level.WARNING.intValue())
			return 50;
		if (value >= Level.INFO.intValue())
			return 100;
		if (value >= Level.CONFIG.intValue())
			return 150;
		if (value >= Level.FINE.intValue())
			return 200;
		if (value >= Level.FINER.intValue())
			return 300;
		return 400;
	}

	/** Liefert die aktuelle Stufe als BTF-Stufe */
	public static Integer getLogLevel()
	{
		return convertJava2BTFLogLevel(getInstance().getLevel());
	}

	/** Setzt die aktuelle Stufe als BTF-Stufe */
	public static void setLogLevel(Integer btfLevel)
	{
		// A null argument fails on unboxing.
		getInstance().setLevel(convertBTF2JavaLogLevel(btfLevel));
	}

	/**
	 * Setzt die Stufe aus einem Text: BTF-Zahl oder Java-Name (z. B. "INFO").
	 */
	public void setLevel(String level)
	{
		String s = level.trim();
		try
		{
			setLevel(convertBTF2JavaLogLevel(Integer.parseInt(s)));
		}
		catch (NumberFormatException e)
		{
			setLevel(Level.parse(s));
		}
	}

	/** true, wenn Meldungen dieser Stufe ausgegeben werden */
	public boolean showLevel(Level level)
	{
		return isLoggable(level);
	}

	/** Thread-Namen in jeder Zeile mit ausgeben */
	public void setLogThreadName(boolean logThreadName)
	{
		this.logThreadName = logThreadName;
	}

	/** Gepufferte Ausgaben schreiben */
	public void flushLog()
	{
		for (Handler h : getHandlers())
			h.flush();
	}

	// ------------------------------------------------------------------ Meldungen

	/**
	 * Meldung mit BTF-Stufe.
	 */
	public static void protocol(int btfLevel, String message)
	{
		getInstance().log(convertBTF2JavaLogLevel(btfLevel), message);
	}

	/**
	 * Meldung mit BTF-Stufe.
	 */
	public void log(int btfLevel, String message)
	{
		log(convertBTF2JavaLogLevel(btfLevel), message);
	}

	/**
	 * Protokolliert den Fehler mit Stacktrace und liefert die eigentliche Ursache
	 * (siehe {@link B2Utils#getCause(Throwable)}), damit der Aufrufer sie weiterreichen kann.
	 */
	public Throwable error(Throwable t)
	{
		Throwable cause = B2Utils.getCause(t);
		log(Level.SEVERE, String.valueOf(cause), t);
		return cause;
	}

	/** Gibt den Fehler mit Stacktrace aus */
	public void printError(Throwable t)
	{
		printError(Level.SEVERE, t);
	}

	/** Gibt den Fehler mit Stacktrace in der angegebenen Stufe aus */
	public void printError(Level level, Throwable t)
	{
		log(level, String.valueOf(t), t);
	}

	// ------------------------------------------------------------------ Zeitmessung

	/**
	 * Startet eine Zeitmessung unter dem Namen.
	 */
	public void startTimer(Level level, String name)
	{
		synchronized (timer)
		{
			// The thread id in the key lets threads time the same name independently. Start and
			// stop must run on the same thread, and a second start overwrites the first.
			timer.put(Thread.currentThread().threadId() + ":" + name, System.currentTimeMillis());
		}
		log(level, name + " gestartet");
	}

	/**
	 * Beendet die Zeitmessung unter dem Namen und protokolliert die Dauer.
	 */
	public void stopTimer(Level level, String name)
	{
		Long start;
		synchronized (timer)
		{
			start = timer.remove(Thread.currentThread().threadId() + ":" + name);
		}
		// Without a matching start (other thread, other name, double stop) the end is still
		// logged, just without a duration.
		if (start == null)
			log(level, name + " beendet");
		else
			log(level, name + " beendet (" + (System.currentTimeMillis() - start) + " ms)");
	}

	public static void startTimer(int btfLevel, String name)
	{
		getInstance().startTimer(convertBTF2JavaLogLevel(btfLevel), name);
	}

	public static void stopTimer(int btfLevel, String name)
	{
		getInstance().stopTimer(convertBTF2JavaLogLevel(btfLevel), name);
	}
}
