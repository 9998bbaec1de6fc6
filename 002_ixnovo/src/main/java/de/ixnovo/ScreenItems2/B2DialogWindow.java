/*
 * Keeps one frame's stack of dialog contexts and turns it into Swing components. The topmost
 * context that is not an internal frame fills the desktop pane inside a scroll pane. Each context
 * above it gets its own JInternalFrame, and a transparent blocker sits between them. pushContext
 * and popContext run the sub-controller hooks (onInitContext, beforeRemoveContext,
 * onUpdateContext) and then call requestRefresh, which folds many requests into one doRefresh on
 * the event dispatch thread. Views, internal frames and applied focus names are cached per context
 * by identity and dropped once a context leaves the stack; focus and the default button follow the
 * top context.
 */
package de.ixnovo.ScreenItems2;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JDesktopPane;
import javax.swing.JFrame;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.JScrollPane;
import javax.swing.SwingConstants;
import javax.swing.WindowConstants;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;

import de.ixnovo.Basics.B2Protocol;
import de.ixnovo.DataItems.B2DataItem;
import de.ixnovo.ScreenItems2.DefaultElements.B2CustPanelAll;
import de.ixnovo.jGoodies.look.BtfLookAndFeel;
import de.ixnovo.jGoodies.look.LookAndFeel;

/**
 * Ein Anwendungsfenster mit seinem Kontext-Stack. Der oberste Kontext, der kein innerer Dialog
 * ist, fuellt das Fenster; Dialog-Kontexte darueber erscheinen als innere Fenster.
 */
public class B2DialogWindow {

	/**
	 * Der Kontext-Stack. push legt einen Kontext wie pushContext an (Controller-Initialisierung);
	 * pop nimmt den obersten Kontext ohne weitere Rueckfragen herunter.
	 */
	private class ContextStack extends Stack<B2DialogContext> {
		private static final long serialVersionUID = 1L;

		/**
		 * Overridden so that code pushing onto the stack from getContextStack still goes through
		 * pushContext and its controller initialization. pushContext itself uses rawPush, because
		 * calling push there would recurse without end.
		 */
		@Override
		public B2DialogContext push(B2DialogContext item) {
			return pushContext(item);
		}

		B2DialogContext rawPush(B2DialogContext item) {
			return super.push(item);
		}

		/**
		 * Unlike popContext, this pop asks no controller for consent and calls no onUpdateContext;
		 * it only schedules a refresh.
		 */
		@Override
		public synchronized B2DialogContext pop() {
			B2DialogContext context = super.pop();
			requestRefresh();
			return context;
		}
	}

	private final B2DialogController controller;
	private final JFrame frame;
	private final ContextStack contextStack = new ContextStack();

	private B2CustPanelAll mainPanel;
	private final JDesktopPane desktopPane = new JDesktopPane();
	private final JLabel captionLabel = new JLabel(" ");
	private final JLabel statusLabel = new JLabel(" ");
	private final JLabel userLabel = new JLabel(" ");
	/**
	 * While dialogs are open, sits on the palette layer above the base view; its empty mouse
	 * listener makes it take the clicks meant for the covered base view.
	 */
	private final JPanel blocker = new JPanel();
	/**
	 * Kept apart from the label text, because the label shows a single space for an empty status
	 * so the status line keeps its height.
	 */
	private String statusText = "";

	/**
	 * Identity maps, so two contexts that are equal() still get separate views and frames;
	 * doRefresh matches them with containsIdentity by the same rule.
	 */
	private final Map<B2DialogContext, B2DialogView> views = new IdentityHashMap<B2DialogContext, B2DialogView>();
	private final Map<B2DialogContext, JInternalFrame> frames = new IdentityHashMap<B2DialogContext, JInternalFrame>();
	/**
	 * Last focus name that was actually applied per context, so a refresh does not pull focus back
	 * to the candidate again and again.
	 */
	private final Map<B2DialogContext, String> appliedFocus = new IdentityHashMap<B2DialogContext, String>();
	private B2DialogContext baseContext;
	private JScrollPane baseScroller;
	/**
	 * Set while a refresh runnable is queued, so several requests lead to one refresh.
	 */
	private boolean refreshPending = false;

	public B2DialogWindow(B2DialogController controller, JFrame frame) {
		this.controller = controller;
		this.frame = frame;

		desktopPane.setOpaque(true);
		blocker.setOpaque(false);
		blocker.addMouseListener(new MouseAdapter() {
		});
		// The desktop pane lays out nothing itself, so the base scroller and blocker are sized to
		// it by hand on every resize.
		desktopPane.addComponentListener(new ComponentAdapter() {
			@Override
			public void componentResized(ComponentEvent e) {
				layoutDesktop();
			}
		});
		captionLabel.setOpaque(true);
		captionLabel.setBorder(BorderFactory.createEmptyBorder(4, 8, 4, 8));
		statusLabel.setBorder(BorderFactory.createEmptyBorder(2, 6, 2, 6));
		userLabel.setBorder(BorderFactory.createEmptyBorder(2, 6, 2, 6));
		userLabel.setHorizontalAlignment(SwingConstants.RIGHT);

		LookAndFeel laf = LookAndFeel.getInstance();
		captionLabel.setFont(laf.getDefaultFontBold());
		statusLabel.setFont(laf.getDefaultFont());
		userLabel.setFont(laf.getDefaultFont());
		if (laf instanceof BtfLookAndFeel) {
			BtfLookAndFeel btf = (BtfLookAndFeel) laf;
			desktopPane.setBackground(btf.getDefaultBackground());
			captionLabel.setBackground(btf.getDefaultDialogHeaderBackground());
			captionLabel.setForeground(btf.getDefaultForeground());
		}
	}

	// ------------------------------------------------------------------------------------------
	// Kontext-Stack
	// ------------------------------------------------------------------------------------------

	/**
	 * Legt einen Kontext an: sein Controller initialisiert ihn (onInitContext), danach liegt er
	 * oben auf dem Stack und wird angezeigt.
	 */
	public B2DialogContext pushContext(B2DialogContext context) {
		// Null on an empty stack; it becomes the context of the synthetic INIT action used when no
		// action is being processed.
		B2DialogContext oldContext = contextStack.isEmpty() ? null : contextStack.peek();
		context.setWindow(this);
		B2Action action = controller.getCurrentAction();
		if (action == null)
			action = new B2Action(oldContext, "INIT", null);
		// Looked up by the context class and then its superclasses; with no controller the context
		// is pushed without any initialization call.
		B2SubCtrl ctrl = B2SubCtrl.getController(context.getClass());
		if (ctrl != null) {
			try {
				ctrl.onInitContext(action, context);
			} catch (Throwable t) {
				// Checked throwables are rethrown unchecked; the context is then neither marked
				// initialized nor pushed.
				throw B2DialogController.sneaky(t);
			}
		}
		// Marked before pushing, so when it becomes top again popContext calls onUpdateContext
		// rather than onInitContext.
		context.setInitialized(true);
		contextStack.rawPush(context);
		requestRefresh();
		return context;
	}

	/**
	 * Entfernt den obersten Kontext, sofern sein Controller zustimmt (beforeRemoveContext); der
	 * nun oberste Kontext wird aufgefrischt (onUpdateContext). Der letzte Kontext schliesst das
	 * Fenster.
	 */
	public B2DialogContext popContext() {
		if (contextStack.isEmpty())
			return null;
		B2DialogContext oldContext = contextStack.peek();
		B2Action action = controller.getCurrentAction();
		// An action is reused only if it belongs to the context being removed; otherwise the
		// context's stored action is used, or a synthetic UP action.
		if (action == null || action.getContext() != oldContext)
			action = oldContext.getAction() != null ? oldContext.getAction() : new B2Action(oldContext, "UP", null);
		if (oldContext.getAction() == null)
			oldContext.setAction(action);
		B2SubCtrl ctrl = B2SubCtrl.getController(oldContext.getClass());
		try {
			if (ctrl != null) {
				// Both veto hooks must return true; a false leaves the stack as it was and returns
				// null, though the finally block still requests a refresh.
				if (!ctrl.beforeRemoveContext(oldContext))
					return null;
				if (!ctrl.beforeRemoveContext(action.getActionCode(), currentDataItem(action), contextStack))
					return null;
			}
			((Stack<B2DialogContext>) contextStack).remove(contextStack.size() - 1);
			// Removing the last context destroys the window; the refresh that follows then clears
			// the base view and caption.
			if (contextStack.isEmpty()) {
				controller.destroyWindow(this);
				return oldContext;
			}
			B2DialogContext newContext = contextStack.peek();
			B2SubCtrl newCtrl = B2SubCtrl.getController(newContext.getClass());
			if (newCtrl != null) {
				// A context that reached the stack without onInitContext, for example through a
				// Vector method of the stack from getContextStack, is initialized the first time
				// it becomes top.
				if (newContext.isInitialized())
					newCtrl.onUpdateContext(action, newContext);
				else {
					newCtrl.onInitContext(action, newContext);
					newContext.setInitialized(true);
				}
			}
		} catch (Throwable t) {
			throw B2DialogController.sneaky(t);
		} finally {
			requestRefresh();
		}
		return oldContext;
	}

	public B2DialogContext peekContext() {
		return contextStack.isEmpty() ? null : contextStack.peek();
	}

	/**
	 * Returns the live stack: push on it runs pushContext, pop skips the controller hooks.
	 */
	public Stack<B2DialogContext> getContextStack() {
		return contextStack;
	}

	/**
	 * The sender wins over the action object; null if neither is a B2DataItem.
	 */
	static B2DataItem currentDataItem(B2Action action) {
		if (action == null)
			return null;
		if (action.getSender() instanceof B2DataItem)
			return (B2DataItem) action.getSender();
		if (action.getActionObject() instanceof B2DataItem)
			return (B2DataItem) action.getActionObject();
		return null;
	}

	// ------------------------------------------------------------------------------------------
	// Fenster
	// ------------------------------------------------------------------------------------------

	/** Das Wurzel-Panel des Fensters (Kopfzeile, Dialogflaeche, Statuszeile). */
	public void setMainPanel(B2CustPanelAll panel) {
		// The panel is emptied and rebuilt with caption north, desktop center, and status and user
		// labels south; passing the current panel again does nothing.
		if (mainPanel == panel)
			return;
		mainPanel = panel;
		mainPanel.removeAll();
		mainPanel.setLayout(new BorderLayout());
		mainPanel.add(captionLabel, BorderLayout.NORTH);
		mainPanel.add(desktopPane, BorderLayout.CENTER);
		JPanel south = new JPanel(new BorderLayout());
		south.setBorder(BorderFactory.createMatteBorder(1, 0, 0, 0, Color.gray));
		south.add(statusLabel, BorderLayout.CENTER);
		south.add(userLabel, BorderLayout.EAST);
		mainPanel.add(south, BorderLayout.SOUTH);
		// The content pane is swapped on the event dispatch thread, directly when already on it,
		// otherwise queued.
		Runnable install = new Runnable() {
			public void run() {
				frame.setContentPane(mainPanel);
				frame.validate();
			}
		};
		if (EventQueue.isDispatchThread())
			install.run();
		else
			EventQueue.invokeLater(install);
	}

	/** Die Flaeche, ueber der Meldungen und Dialoge dieses Fensters erscheinen. */
	public JDesktopPane getDesktopPane() {
		return desktopPane;
	}

	public Container getContainer() {
		return frame;
	}

	public String getWindowTitle() {
		return frame.getTitle();
	}

	public void setStatusText(String text) {
		statusText = text == null ? "" : text;
		final String shown = statusText.isEmpty() ? " " : statusText;
		Runnable r = new Runnable() {
			public void run() {
				statusLabel.setText(shown);
				statusLabel.setForeground(Color.black);
			}
		};
		if (EventQueue.isDispatchThread())
			r.run();
		else
			EventQueue.invokeLater(r);
	}

	public String getStatusText() {
		return statusText;
	}

	/** Sperrt alle Bedienelemente des gerade angezeigten Dialogs. */
	public void disableControls(Object except) {
		B2DialogContext top = peekContext();
		if (top == null)
			return;
		B2DialogView view = getView(top);
		view.setControlsDisabled(true);
	}

	/** Markiert die Eingaben mit Fehlern im obersten Dialog (null: Markierungen entfernen). */
	void markErrors(Collection<String> names) {
		B2DialogContext top = peekContext();
		// Unlike disableControls, this creates no view; without one for the top context nothing is
		// marked.
		if (top == null || !views.containsKey(top))
			return;
		B2DialogView view = getView(top);
		view.markErrors(names);
		// Focus goes to the first name in the collection's iteration order.
		if (names != null && !names.isEmpty())
			view.focus(names.iterator().next());
	}

	B2DialogContext getBaseContext() {
		return baseContext;
	}

	JFrame getFrame() {
		return frame;
	}

	// ------------------------------------------------------------------------------------------
	// Anzeige
	// ------------------------------------------------------------------------------------------

	private B2DialogView getView(B2DialogContext context) {
		// Views are created on first use and live until doRefresh sees their context leave the
		// stack.
		B2DialogView view = views.get(context);
		if (view == null) {
			view = context.createView();
			views.put(context, view);
		}
		return view;
	}

	public void requestRefresh() {
		// Requests on the event dispatch thread while the controller is processing are dropped
		// here; nothing is scheduled for them.
		if (controller.isProcessing() && EventQueue.isDispatchThread())
			return;
		if (refreshPending)
			return;
		refreshPending = true;
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				// Cleared before refreshing, so a request made during the refresh queues a fresh
				// one.
				refreshPending = false;
				refresh();
			}
		});
	}

	/** Zeigt den Stack an: alle Dialoge werden aus ihren Kontexten aufgefrischt. */
	void refresh() {
		if (!EventQueue.isDispatchThread()) {
			requestRefresh();
			return;
		}
		// The first refresh without a main panel builds one from the top context.
		if (mainPanel == null)
			setMainPanel(new B2CustPanelAll(peekContext()));
		try {
			doRefresh();
		} catch (Throwable t) {
			t = B2DialogController.unwrap(t);
			B2Protocol.getInstance().error(t);
			setStatusText(t.getMessage() == null ? t.toString() : t.getMessage());
		}
		userLabel.setText(B2DialogContext.userName == null || B2DialogContext.userName.isEmpty() ? " " : B2DialogContext.userName);
	}

	private void doRefresh() {
		// Works on a copy, so stack changes made by views during the refresh do not disturb the
		// loops.
		List<B2DialogContext> stack = new ArrayList<B2DialogContext>(contextStack);

		// nicht mehr vorhandene Kontexte verwerfen
		for (B2DialogContext context : new ArrayList<B2DialogContext>(views.keySet())) {
			if (!containsIdentity(stack, context)) {
				views.remove(context);
				appliedFocus.remove(context);
				JInternalFrame f = frames.remove(context);
				if (f != null) {
					f.dispose();
					desktopPane.remove(f);
				}
			}
		}
		if (stack.isEmpty()) {
			if (baseScroller != null)
				desktopPane.remove(baseScroller);
			baseScroller = null;
			baseContext = null;
			captionLabel.setText(" ");
			desktopPane.repaint();
			return;
		}

		// Searches from the top for the highest non-internal context; if all are internal frames,
		// index 0 stays the base. Example: [A, B(internal), C(internal)] gives base A with two
		// dialogs; [A, B, C(internal)] gives base B, and A is not shown.
		int baseIndex = 0;
		for (int i = stack.size() - 1; i >= 0; i--) {
			if (!stack.get(i).isInternalFrame()) {
				baseIndex = i;
				break;
			}
		}

		// Kontext, der das Fenster fuellt
		B2DialogContext base = stack.get(baseIndex);
		B2DialogView baseView = getView(base);
		// The scroller is replaced only when the base changes; the cached view keeps its state
		// across refreshes.
		if (base != baseContext) {
			if (baseScroller != null)
				desktopPane.remove(baseScroller);
			baseScroller = new JScrollPane(baseView.getComponent());
			baseScroller.setBorder(BorderFactory.createEmptyBorder());
			baseScroller.setOpaque(false);
			baseScroller.getViewport().setOpaque(false);
			baseScroller.getVerticalScrollBar().setUnitIncrement(16);
			desktopPane.add(baseScroller, JLayeredPane.DEFAULT_LAYER);
			baseContext = base;
			base.setViewContainer(frame);
		}
		baseView.refresh();
		captionLabel.setText(base.getCaption() == null || base.getCaption().isEmpty() ? " " : base.getCaption());

		// Dialoge darueber
		for (B2DialogContext context : new ArrayList<B2DialogContext>(frames.keySet())) {
			// Contexts now at or below the base, or gone from the stack (index -1), lose their
			// frame and view.
			if (stack.indexOf(context) <= baseIndex) {
				JInternalFrame f = frames.remove(context);
				f.dispose();
				desktopPane.remove(f);
				views.remove(context);
			}
		}
		// The blocker is present only while at least one dialog sits above the base.
		boolean dialogs = stack.size() - 1 > baseIndex;
		if (dialogs) {
			if (blocker.getParent() == null)
				desktopPane.add(blocker, JLayeredPane.PALETTE_LAYER);
		} else if (blocker.getParent() != null)
			desktopPane.remove(blocker);

		for (int i = baseIndex + 1; i < stack.size(); i++) {
			final B2DialogContext context = stack.get(i);
			B2DialogView view = getView(context);
			JInternalFrame f = frames.get(context);
			if (f == null) {
				f = new JInternalFrame(context.getCaption(), true, true, true, false);
				// Closing does not close the frame directly; it queues an UP action for this
				// context.
				f.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
				f.addInternalFrameListener(new InternalFrameAdapter() {
					@Override
					public void internalFrameClosing(InternalFrameEvent e) {
						B2ActionQueue.getInstance().addAndExecute(new B2Action(context, "UP", null));
					}
				});
				JScrollPane sp = new JScrollPane(view.getComponent());
				sp.setBorder(BorderFactory.createEmptyBorder());
				f.setContentPane(sp);
				frames.put(context, f);
				context.setViewContainer(f);
				view.refresh();
				f.pack();
				Dimension d = f.getPreferredSize();
				Dimension max = desktopPane.getSize();
				// Preferred size plus 20, capped at the desktop size minus 20 but never capped
				// below 200 by 150. Example: preferred 500x300 on a 400x600 desktop gives
				// w=min(520,380)=380 and h=min(320,580)=320, placed at x=10, y=140.
				int w = Math.min(d.width + 20, Math.max(200, max.width - 20));
				int h = Math.min(d.height + 20, Math.max(150, max.height - 20));
				f.setBounds(Math.max(0, (max.width - w) / 2), Math.max(0, (max.height - h) / 2), w, h);
				// Layer MODAL_LAYER plus the stack index, so higher dialogs draw above lower ones.
				desktopPane.add(f, Integer.valueOf(JLayeredPane.MODAL_LAYER.intValue() + i));
				f.setVisible(true);
			} else {
				view.refresh();
				// sichtbar gewordene Teile: das Fenster waechst mit seinem Inhalt
				Dimension d = f.getPreferredSize();
				Dimension max = desktopPane.getSize();
				// An existing frame only grows and never shrinks; if it would overflow, it moves
				// left or up. Example: width 300 at x=250 on a 600-wide desktop, growing to 400,
				// moves to x=min(250,200)=200.
				int w = Math.max(f.getWidth(), Math.min(d.width + 20, Math.max(200, max.width - 20)));
				int h = Math.max(f.getHeight(), Math.min(d.height + 20, Math.max(150, max.height - 20)));
				if (w != f.getWidth() || h != f.getHeight())
					f.setBounds(Math.max(0, Math.min(f.getX(), max.width - w)), Math.max(0, Math.min(f.getY(), max.height - h)), w, h);
			}
			f.setTitle(context.getCaption());
		}
		layoutDesktop();

		// Fokus, Standard-Schaltflaeche
		B2DialogContext top = stack.get(stack.size() - 1);
		B2DialogView topView = getView(top);
		// The default button goes on the root pane that holds the top context: the frame for the
		// base, otherwise its internal frame.
		JRootPane rootPane = top == base ? frame.getRootPane() : frames.get(top).getRootPane();
		rootPane.setDefaultButton(topView.getDefaultButton());
		if (top != base) {
			try {
				frames.get(top).setSelected(true);
			} catch (java.beans.PropertyVetoException e) {
				// bleibt unselektiert
			}
		}
		final String focusName = top.getFocusCandidateName();
		// Focus is applied only when the candidate differs from the name last applied for this
		// context.
		if (focusName != null && !focusName.equals(appliedFocus.get(top))) {
			final B2DialogContext focusContext = top;
			final B2DialogView focusView = topView;
			// erst wenn die Komponente angezeigt wird
			EventQueue.invokeLater(new Runnable() {
				public void run() {
					if (focusView.focus(focusName))
						appliedFocus.put(focusContext, focusName);
				}
			});
		}
		desktopPane.revalidate();
		desktopPane.repaint();
	}

	/**
	 * Compares by identity, the same rule the identity maps use.
	 */
	private static boolean containsIdentity(List<B2DialogContext> list, B2DialogContext context) {
		for (B2DialogContext c : list)
			if (c == context)
				return true;
		return false;
	}

	private void layoutDesktop() {
		Dimension size = desktopPane.getSize();
		if (baseScroller != null)
			baseScroller.setBounds(0, 0, size.width, size.height);
		blocker.setBounds(0, 0, size.width, size.height);
		desktopPane.revalidate();
	}

	/** Fenster, zu dem die Komponente gehoert. */
	boolean contains(Component c) {
		// Walks the parent chain; components in internal frames count too, since those sit in the
		// desktop pane inside the frame.
		for (Component p = c; p != null; p = p.getParent())
			if (p == frame)
				return true;
		return false;
	}

}
