package de.ixnovo.Kai.formatter;

import de.ixnovo.DataItems.IFormatter;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Liefert die Inventarnummern-Formate (nach Klassen- oder Anzeigename) und hält das Format des
 * aktuell gewählten Buchungskreises (Client).
 */
public class InvNumFormatterFactory {

    /** Die bekannten Formate */
    private static final Class<?>[] FORMATTER_CLASSES = { StandardPattern.class, GenericPattern10.class };

    private static InvNumFormatterFactory instance = null;
    private static final Map<String, IFormatter> formatterByClassName = new ConcurrentHashMap<>();

    /**
     * Until setFormatter is called, the free 10-character format applies.
     */
    private IFormatter formatter = getFormatterByClassName(GenericPattern10.class.getName());

    private InvNumFormatterFactory() {
    }

    public synchronized static InvNumFormatterFactory getInstance() {
        if (instance == null)
            instance = new InvNumFormatterFactory();
        return instance;
    }

    /** Format des aktuellen Buchungskreises */
    public IFormatter getFormatter() {
        return formatter;
    }

    /** Setzt das Format des aktuellen Buchungskreises */
    public void setFormatter(String className) {
        formatter = getFormatterByClassName(className);
    }

    /**
     * Liefert das Format zum Klassennamen.
     * @throws IllegalArgumentException wenn die Klasse kein Format ist
     */
    public static IFormatter getFormatterByClassName(String className) {
        if (className == null || className.trim().isEmpty())
            throw new IllegalArgumentException("Inventarnummern-Format fehlt.");
        // One instance is kept per trimmed class name and shared by all callers, including its
        // lastError. If creation fails, nothing is cached and the next call tries again.
        return formatterByClassName.computeIfAbsent(className.trim(), name -> {
            try {
                Object o = Class.forName(name).getDeclaredConstructor().newInstance();
                if (!(o instanceof IFormatter))
                    throw new IllegalArgumentException(name + " ist kein Inventarnummern-Format.");
                return (IFormatter) o;
            } catch (ReflectiveOperationException e) {
                throw new IllegalArgumentException("Inventarnummern-Format " + name + " nicht gefunden.", e);
            }
        });
    }

    /**
     * Liefert das Format zum Anzeigenamen (z. B. "Standard-Inventarnummer").
     */
    public static IFormatter getFormatter(String name) {
        return getFormatterByClassName(getFormatterClassName(name));
    }

    /** Anzeigename des Formats zum Klassennamen */
    public static String getFormatterName(String className) {
        // A class that is an IFormatter but not an IInvNumFormatter fails here with a
        // ClassCastException.
        return ((IInvNumFormatter) getFormatterByClassName(className)).getName();
    }

    /** Klassenname des Formats zum Anzeigenamen */
    public static String getFormatterClassName(String name) {
        // Only the formats in FORMATTER_CLASSES are searched. A null name throws a
        // NullPointerException.
        for (Class<?> cl : FORMATTER_CLASSES)
            if (getFormatterName(cl.getName()).equals(name.trim()))
                return cl.getName();
        throw new IllegalArgumentException("Inventarnummern-Format \"" + name + "\" ist nicht bekannt.");
    }
}
