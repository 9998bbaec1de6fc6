package de.ixnovo.Connections;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Verteilt Ereignisse der Dienststeuerung an die angemeldeten Empfaenger. Das Beenden des
 * Programms (Dienst-Stopp oder Herunterfahren) wird beim Ende der JVM gemeldet.
 */
public class SCMEventManager
{
	/** Steuerereignis "System wird heruntergefahren" der Dienststeuerung */
	private static final int SERVICE_CONTROL_SHUTDOWN = 5;

	private static SCMEventManager instance = null;

	private final List<ISCMEventListener> listeners = new CopyOnWriteArrayList<>();

	private SCMEventManager()
	{
		// Registered once with the single instance. Listeners added later are still called, since
		// the list is read at shutdown. A listener that throws keeps the later ones from being
		// called.
		Runtime.getRuntime().addShutdownHook(new Thread(() -> {
			for (ISCMEventListener listener : listeners)
				listener.serviceShutdown(SERVICE_CONTROL_SHUTDOWN);
		}, "SCMEventManager"));
	}

	public static synchronized SCMEventManager getInstance()
	{
		// Synchronized so that only one instance, and so one hook, is ever created.
		if (instance == null)
			instance = new SCMEventManager();
		return instance;
	}

	public void addSCMEventListener(ISCMEventListener listener)
	{
		listeners.add(listener);
	}
}
