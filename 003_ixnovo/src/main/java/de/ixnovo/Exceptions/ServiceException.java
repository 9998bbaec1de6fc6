package de.ixnovo.Exceptions;

import de.ixnovo.Basics.B2Protocol;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Exception für service bezogene Aufgaben
 *
 */
public class ServiceException extends Exception
{
	// ####################### inner class ExceptionData ########################
	
	/** Nachricht mit optionalem, serialisierbarem Quellobjekt */
	public static class ExceptionData implements Serializable
	{
		private final String message;
		private final Object source;
		
		/**
		 * A source that is not Serializable is logged as a warning and dropped, so the exception
		 * stays serializable; getSource then returns null for it.
		 */
		public ExceptionData(String message, Object source)
		{
			this.message = message;
			if (source instanceof Serializable)
				this.source = source;
			else {
				if (source != null)
					B2Protocol.getInstance().warning("ExceptionData: source " + source.getClass().getName() + " ist nicht serialisierbar.");
				this.source = null;
			}
		}
		
		/** Liefert Nachrichtentext */
		public String getMessage()
		{
			return message;
		}
		
		/** Liefert Quellobjekt. Kann null sein */
		public Object getSource()
		{
			return source;
		}
	}

	/**
	 * Keyed by System.nanoTime() in insertion order. Within one timer tick the key is raised until
	 * it is unused, so no entry replaces another.
	 */
	private Map<Long, ExceptionData> messageMap = new LinkedHashMap<>();

	private void putMessage(ExceptionData data)
	{
		long key = System.nanoTime();
		while (messageMap.containsKey(key))
			key++;
		messageMap.put(key, data);
	}

	public ServiceException()
	{
	}

	/**
	 * Each error attribute becomes one message without a source; an empty varargs list leaves the
	 * map empty.
	 */
	public ServiceException(String message, String... errorAttributs)
	{
		super(message);
		for (String s : errorAttributs)
			putMessage(new ExceptionData(s, null));
	}

	/**
	 * Keys become message texts and values become sources; the iteration order of the given map
	 * decides the message order.
	 */
	public ServiceException(String message, Map<String, Object> messageMap)
	{
		super(message);
		for (Map.Entry<String, Object> entry : messageMap.entrySet())
			putMessage(new ExceptionData(entry.getKey(), entry.getValue()));
	}

	public ServiceException(String message, Throwable cause, String... errorAttributs)
	{
		super(message, cause);
		for (String s : errorAttributs)
			putMessage(new ExceptionData(s, null));
	}

	public ServiceException(Throwable cause, String... errorAttributs)
	{
		super(cause);
		for (String s : errorAttributs)
			putMessage(new ExceptionData(s, null));
	}

	/** Liefert die Texte der Nachrichtenliste */
	public Collection<String> getErrorAttributes()
	{
		Collection<String> result = new ArrayList<>();
		for (ExceptionData ed : messageMap.values())
			result.add(ed.getMessage());
		
		return result;
	}

	/** Liefert die Nachrichten mit ihren Quellobjekten */
	public Map<String, Object> getMessages()
	{
		Map<String, Object> result = new LinkedHashMap<>();
		
		for (ExceptionData ed : messageMap.values())
			result.put(ed.getMessage(), ed.getSource());
		
		return result;
	}
	
	/** Fügt Nachricht in interne Liste */
	public void addMessage(String message, Object source)
	{
		putMessage(new ExceptionData(message, source));
	}
	
	/** Liefert alle Nachrichtendaten */
	public Collection<ExceptionData> getExceptionData()
	{
		// This is the live view of the internal map, not a copy.
		return messageMap.values();
	}
	
	/** Liefert true, wenn keine Nachricht enthalten ist */
	public boolean isEmpty()
	{
		return messageMap.isEmpty();
	}
}
