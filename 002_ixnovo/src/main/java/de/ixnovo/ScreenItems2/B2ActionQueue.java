/*
 * Runs dialog actions one after another on the event dispatch thread. addAndExecute first moves
 * itself onto that thread, appends the action and, unless a drain loop is already running, empties
 * the queue and hands each action to its context's controller or to the application controller.
 * Actions added while one is running are picked up by that same loop.
 */
package de.ixnovo.ScreenItems2;

import java.awt.EventQueue;
import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Warteschlange der Dialogaktionen. Aktionen laufen nacheinander im Event-Dispatch-Thread; eine
 * Aktion, die waehrend einer anderen hinzugefuegt wird, laeuft nach deren Ende.
 */
public class B2ActionQueue {

	private static B2ActionQueue instance;

	/**
	 * The queue and the running flag are touched only on the event dispatch thread, which is why
	 * no locking is used.
	 */
	private final Deque<B2Action> queue = new ArrayDeque<B2Action>();
	private boolean running = false;

	public static synchronized B2ActionQueue getInstance() {
		if (instance == null)
			instance = new B2ActionQueue();
		return instance;
	}

	private B2ActionQueue() {
	}

	public void addAndExecute(final B2Action action) {
		// From other threads the call is re-posted, so those actions run in invokeLater order.
		if (!EventQueue.isDispatchThread()) {
			EventQueue.invokeLater(new Runnable() {
				public void run() {
					addAndExecute(action);
				}
			});
			return;
		}
		queue.add(action);
		// An active loop further up the call stack will take the new action.
		if (running)
			return;
		running = true;
		try {
			while (!queue.isEmpty()) {
				B2Action next = queue.poll();
				B2DialogController controller = next.getContext() == null ? null : next.getContext().getController();
				if (controller == null)
					controller = B2DialogController.getApplication();
				// Actions for which no controller is found are dropped.
				if (controller != null)
					controller.process(next);
			}
		} finally {
			// Reset in finally so that an exception from process cannot leave the queue blocked
			// for good.
			running = false;
		}
	}
}
