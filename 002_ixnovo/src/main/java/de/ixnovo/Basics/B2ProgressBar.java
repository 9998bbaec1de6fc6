package de.ixnovo.Basics;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GraphicsEnvironment;
import java.awt.KeyboardFocusManager;
import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayDeque;
import java.util.Deque;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.WindowConstants;

/**
 * Fuehrt eine Methode in einem eigenen Thread aus und zeigt solange ein modales Fortschrittsfenster
 * mit Abbrechen-Knopf. Die Methode hat die Form {@code name(B2ProgressBar sender, Object[] params)},
 * statisch (Ziel ist eine Klasse) oder an einem Objekt, und liefert einen Text oder nichts.
 * {@link #start()} kehrt zurueck, wenn die Methode fertig ist (oder nach einem Abbruch die
 * Wartezeit verstrichen ist). Ohne Bildschirm laeuft die Methode direkt im aufrufenden Thread.
 */
public class B2ProgressBar implements IB2Thread
{
	/**
	 * A stack of the open dialogs, so nested progress bars report the innermost one. Worker
	 * threads may read it, which is why every access locks it.
	 */
	private static final Deque<JDialog> dialogs = new ArrayDeque<>();

	private final String title;
	private final Object target;
	private final String methodName;
	private final Object[] params;
	private final boolean splash;

	/**
	 * Written by the worker thread and read on the EDT and by callers, hence volatile.
	 */
	private volatile boolean cancelled = false;
	private volatile boolean finished = false;
	private volatile Object result;
	private volatile Throwable lastException;
	private int cancelWaitTime = 3000;
	private Icon icon;

	private JDialog dialog;
	private JLabel captionLabel;
	private JProgressBar progressBar;

	public B2ProgressBar(String title, Object target, String methodName, Object[] params)
	{
		this(title, target, methodName, params, false);
	}

	/**
	 * @param splash	Startfenster ohne Rahmen (mit Symbol, siehe {@link #setIcon(Icon)})
	 */
	public B2ProgressBar(String title, Object target, String methodName, Object[] params, boolean splash)
	{
		this.title = title;
		this.target = target;
		this.methodName = methodName;
		this.params = params;
		this.splash = splash;
	}

	/** Das gerade angezeigte Fortschrittsfenster (Eltern-Komponente fuer Meldungen) oder null */
	public static Component getModalDialog()
	{
		synchronized (dialogs)
		{
			return dialogs.peek();
		}
	}

	// ------------------------------------------------------------------ Ablauf

	/**
	 * Startet den Vorgang und wartet auf sein Ende.
	 */
	public void start()
	{
		// Without a screen the method runs here, and a cancel is never possible.
		if (GraphicsEnvironment.isHeadless())
		{
			run();
			return;
		}

		// setVisible on the modal dialog blocks while still dispatching events. It returns once
		// the dialog is disposed by the worker or by the cancel timer.
		Runnable show = () -> {
			createDialog();
			synchronized (dialogs)
			{
				// Pushed before showing, so getModalDialog returns the dialog while it blocks.
				dialogs.push(dialog);
			}
			try
			{
				dialog.setVisible(true);
			}
			finally
			{
				synchronized (dialogs)
				{
					// remove instead of pop, because nested dialogs may close in a different
					// order.
					dialogs.remove(dialog);
				}
			}
		};

		// invokeAndWait throws an Error when called on the event dispatch thread, so the dialog is
		// shown directly there.
		if (SwingUtilities.isEventDispatchThread())
			show.run();
		else
		{
			try
			{
				SwingUtilities.invokeAndWait(show);
			}
			catch (InterruptedException e)
			{
				// Restores the interrupt flag for the caller.
				Thread.currentThread().interrupt();
			}
			catch (InvocationTargetException e)
			{
				lastException = B2Utils.getCause(e);
			}
		}
	}

	private void run()
	{
		try
		{
			Method m = findMethod();
			m.setAccessible(true);
			// params travels as a single Object[] argument and is not spread. Static methods are
			// invoked without a target.
			result = m.invoke(Modifier.isStatic(m.getModifiers()) ? null : target, this, params);
		}
		catch (InvocationTargetException e)
		{
			// Unwrapped, so getLastException returns the method's own exception.
			lastException = e.getTargetException();
		}
		catch (Throwable t)
		{
			// Also catches lookup failures and errors; nothing reaches the worker thread.
			lastException = t;
		}
		finally
		{
			// Set even on failure, so the cancel timer does not dispose a dialog that the worker
			// is already closing.
			finished = true;
		}
	}

	private Method findMethod() throws NoSuchMethodException
	{
		Class<?> cl = target instanceof Class ? (Class<?>) target : target.getClass();
		// getDeclaredMethod also finds non-public methods, walking up the superclasses. getMethod
		// then covers public methods inherited from interfaces.
		for (Class<?> c = cl; c != null; c = c.getSuperclass())
		{
			try
			{
				return c.getDeclaredMethod(methodName, B2ProgressBar.class, Object[].class);
			}
			catch (NoSuchMethodException e)
			{
				// Oberklasse versuchen
			}
		}
		return cl.getMethod(methodName, B2ProgressBar.class, Object[].class);
	}

	private void createDialog()
	{
		// With no active window the dialog has no owner.
		Window owner = KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow();
		dialog = new JDialog(owner, title, JDialog.DEFAULT_MODALITY_TYPE);
		// The window's close button only cancels, through windowClosing.
		dialog.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		dialog.setUndecorated(splash);

		JPanel panel = new JPanel(new BorderLayout(10, 10));
		panel.setBorder(BorderFactory.createCompoundBorder(
			splash ? BorderFactory.createEtchedBorder() : BorderFactory.createEmptyBorder(),
			BorderFactory.createEmptyBorder(10, 10, 10, 10)));
		if (icon != null)
			panel.add(new JLabel(icon), BorderLayout.WEST);

		JPanel center = new JPanel(new BorderLayout(5, 5));
		captionLabel = new JLabel(splash ? title : " ");
		center.add(captionLabel, BorderLayout.NORTH);
		progressBar = new JProgressBar();
		progressBar.setIndeterminate(true);
		progressBar.setPreferredSize(new Dimension(300, 20));
		center.add(progressBar, BorderLayout.CENTER);
		panel.add(center, BorderLayout.CENTER);

		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		JButton cancel = new JButton("Abbrechen");
		cancel.addActionListener(e -> cancel());
		buttons.add(cancel);
		panel.add(buttons, BorderLayout.SOUTH);

		dialog.setContentPane(panel);
		dialog.pack();
		dialog.setLocationRelativeTo(owner);

		dialog.addWindowListener(new WindowAdapter()
		{
			@Override
			public void windowOpened(WindowEvent e)
			{
				// The worker starts only once the modal dialog is showing. Its final dispose ends
				// the blocking setVisible in start().
				Thread worker = new Thread(() -> {
					try
					{
						B2ProgressBar.this.run();
					}
					finally
					{
						// Disposing on the EDT ends the modal loop, so start() returns.
						SwingUtilities.invokeLater(dialog::dispose);
					}
				}, "B2ProgressBar-" + methodName);
				// Daemon, so a method that keeps running after the cancel timeout does not keep
				// the JVM alive.
				worker.setDaemon(true);
				worker.start();
			}

			@Override
			public void windowClosing(WindowEvent e)
			{
				cancel();
			}
		});
	}

	private void cancel()
	{
		// The method has to poll isCancelled itself; nothing interrupts it.
		cancelled = true;
		if (captionLabel != null)
			captionLabel.setText("Vorgang wird abgebrochen...");
		// A negative wait time leaves the dialog open until the method ends.
		if (cancelWaitTime >= 0)
		{
			Timer timer = new Timer(Math.max(cancelWaitTime, 1), e -> {
				// After this dispose start() returns while the worker may still run, so result and
				// lastException can still change afterwards.
				if (!finished && dialog != null)
					dialog.dispose();
			});
			timer.setRepeats(false);
			timer.start();
		}
	}

	// ------------------------------------------------------------------ Zustand

	/** Ergebnis der Methode (Text) oder null */
	public Object getResult()
	{
		return result;
	}

	/** Fehler, mit dem die Methode abgebrochen ist, oder null */
	public Throwable getLastException()
	{
		return lastException;
	}

	@Override
	public boolean isCancelled()
	{
		return cancelled;
	}

	/**
	 * Wartezeit in ms nach einem Abbruch, bis das Fenster auch ohne Ende der Methode schliesst.
	 */
	public void setCancelWaitTime(int cancelWaitTime)
	{
		this.cancelWaitTime = cancelWaitTime;
	}

	/** Symbol im Fenster */
	public void setIcon(Icon icon)
	{
		this.icon = icon;
	}

	// ------------------------------------------------------------------ Fortschritt

	/** Bereich der Fortschrittsanzeige; ein leerer Bereich zeigt eine Laufanzeige */
	public void setProgressRange(int min, int max)
	{
		onEdt(() -> {
			// An empty or reversed range, for example (0, 0), shows the indeterminate animation.
			progressBar.setIndeterminate(max <= min);
			progressBar.setMinimum(min);
			progressBar.setMaximum(max);
		});
	}

	/** Aktueller Fortschritt */
	public void setProgressValue(int value)
	{
		onEdt(() -> progressBar.setValue(value));
	}

	/** Text ueber der Fortschrittsanzeige */
	public void setCaption(String caption)
	{
		// A single blank keeps the label's height when there is no text.
		onEdt(() -> captionLabel.setText(caption == null || caption.isEmpty() ? " " : caption));
	}

	private void onEdt(Runnable r)
	{
		// Before the dialog exists, and always when headless, progress updates are dropped.
		if (progressBar == null)
			return;
		if (SwingUtilities.isEventDispatchThread())
			r.run();
		else
			SwingUtilities.invokeLater(r);
	}
}
