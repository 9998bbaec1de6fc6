/*
 * Builds a Swing form from an XML dialog description and keeps it in step with the dialog's
 * context through expressions evaluated in a Scope. The constructor loads the file and walks its
 * elements. buildForm places rows on a GridBagLayout, and build dispatches each tag to a builder.
 * Each builder creates a component, adds listeners that write user input back with
 * B2XmlExpression.set and fire actions, and registers a Binding that reads the value back on
 * refresh. refresh runs all bindings with the updating flag set, so listeners triggered by these
 * programmatic changes neither write back nor fire actions. Named components feed focus and error
 * marking, the controls list feeds global disabling, and include/repeat/foreach sections rebuild
 * their own content when their key changes.
 */
package de.ixnovo.jGoodies;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListModel;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTree;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;
import javax.swing.RowFilter;
import javax.swing.RowSorter;
import javax.swing.SwingConstants;
import javax.swing.border.Border;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableRowSorter;
import javax.swing.text.JTextComponent;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import de.ixnovo.Basics.B2Protocol;
import de.ixnovo.ScreenItems2.B2Action;
import de.ixnovo.ScreenItems2.B2ActionQueue;
import de.ixnovo.ScreenItems2.B2DialogView;
import de.ixnovo.ScreenItems2.B2SubCtrl;
import de.ixnovo.jGoodies.B2XmlExpression.Scope;
import de.ixnovo.jGoodies.look.BtfLookAndFeel;
import de.ixnovo.jGoodies.look.LookAndFeel;
import de.ixnovo.jGoodies.table.XmlTableDefaultRowSorter;
import de.ixnovo.jGoodies.table.XmlTableSettings;
import de.ixnovo.jGoodies.table.model.XmlTableModel;

/**
 * Die Anzeige eines XML-Dialogs: baut die Swing-Komponenten aus dem Layout (siehe B2XmlContext)
 * und frischt sie nach jeder Aktion aus dem Kontext auf.
 */
final class B2XmlView implements B2DialogView {

	/** Eine an den Kontext gebundene Komponente. */
	private interface Binding {
		/**
		 * Copies the current value from the context into the component; B2XmlView.refresh calls it
		 * while updating is true.
		 */
		void refresh();
	}

	private final B2XmlContext context;
	/**
	 * Scope of the dialog itself; builders capture it or a derived scope, and radio groups for
	 * this scope are kept apart from those of repeated sections.
	 */
	private final Scope rootScope;
	private final JPanel root = new JPanel(new GridBagLayout());
	/**
	 * Top-level bindings in build order, except that a tabs binding is inserted at the front of
	 * its list.
	 */
	private final List<Binding> bindings = new ArrayList<Binding>();
	/**
	 * Name to component, where scroll-wrapped elements register their inner view; a later element
	 * with the same name replaces the earlier entry.
	 */
	private final Map<String, JComponent> named = new HashMap<String, JComponent>();
	/**
	 * Border each named component had when built, restored when its error mark is removed; a null
	 * border is stored too, so containsKey stays true and null is restored.
	 */
	private final Map<JComponent, Border> borders = new HashMap<JComponent, Border>();
	/**
	 * Components switched by setControlsDisabled; read-only text fields are never added, so they
	 * keep their state.
	 */
	private final List<JComponent> controls = new ArrayList<JComponent>();
	/**
	 * Names currently marked as faulty, replaced as a whole by markErrors and reapplied on every
	 * refresh.
	 */
	private final Set<String> errors = new HashSet<String>();
	/**
	 * First button built with default="true"; later default buttons are ignored.
	 */
	private JButton defaultButton;
	private boolean disabled = false;
	/**
	 * True only while refresh runs; every listener checks it so that setText, setSelected and
	 * model changes made by bindings are not taken as user input.
	 */
	private boolean updating = false;

	/**
	 * The root scope must exist before buildForm because every builder captures it. The caption
	 * from the XML is used only when the context has none yet.
	 */
	B2XmlView(B2XmlContext context) {
		this.context = context;
		this.rootScope = new Scope(context, B2SubCtrl.getController(context.getClass()));
		root.setOpaque(false);
		root.setBorder(BorderFactory.createEmptyBorder(6, 8, 6, 8));
		Element dialog = load(context.getXmlFile()).getDocumentElement();
		if (context.getCaption().isEmpty() && dialog.hasAttribute("caption"))
			context.setCaption(dialog.getAttribute("caption"));
		// buildForm returns the next free grid row, which receives the filler below.
		int y = buildForm(root, dialog, rootScope, bindings, 0);
		// Rest nach oben schieben
		GridBagConstraints gc = new GridBagConstraints();
		gc.gridy = y;
		gc.weighty = 1;
		// REMAINDER lets the filler span every column, including the filler column 99 added by
		// buildForm.
		gc.gridwidth = GridBagConstraints.REMAINDER;
		root.add(new JLabel(), gc);
	}

	// ------------------------------------------------------------------------------------------
	// B2DialogView
	// ------------------------------------------------------------------------------------------

	public JComponent getComponent() {
		return root;
	}

	/**
	 * Re-enables all controls first, so that enabled bindings can disable single ones afterwards
	 * and disabled mode can override both at the end.
	 */
	public void refresh() {
		updating = true;
		try {
			if (!disabled)
				for (JComponent c : controls)
					c.setEnabled(true);
			// Iterates over a copy, so the loop does not fail with a
			// ConcurrentModificationException if a binding changes the list.
			for (Binding b : new ArrayList<Binding>(bindings))
				b.refresh();
			// Reapplies the error marks in the same way as markErrors, so a refresh keeps the red
			// borders of faulty fields.
			for (Map.Entry<String, JComponent> e : named.entrySet()) {
				JComponent c = e.getValue();
				if (errors.contains(e.getKey()))
					c.setBorder(BorderFactory.createLineBorder(Color.red, 2));
				else if (borders.containsKey(c))
					c.setBorder(borders.get(c));
			}
			// Runs after the bindings, so an enabled expression cannot switch a control back on
			// while the dialog is disabled.
			if (disabled)
				for (JComponent c : controls)
					c.setEnabled(false);
			root.revalidate();
			root.repaint();
		} finally {
			// Reset in finally; if a binding throws, the listeners must not stay muted for good.
			updating = false;
		}
	}

	/**
	 * Fails when the name is unknown or the component is not showing, for example when it is
	 * hidden by a visible binding or sits on another tab. Once the request is made it returns
	 * true, whether or not focus is actually granted.
	 */
	public boolean focus(String name) {
		JComponent c = named.get(name);
		if (c == null || !c.isShowing())
			return false;
		c.requestFocusInWindow();
		return true;
	}

	/**
	 * Replaces the marked set rather than adding to it; null or an empty collection clears every
	 * mark.
	 */
	public void markErrors(Collection<String> names) {
		errors.clear();
		if (names != null)
			errors.addAll(names);
		for (Map.Entry<String, JComponent> e : named.entrySet()) {
			JComponent c = e.getValue();
			if (errors.contains(e.getKey()))
				c.setBorder(BorderFactory.createLineBorder(Color.red, 2));
			else if (borders.containsKey(c))
				c.setBorder(borders.get(c));
		}
	}

	/**
	 * Stores the flag and applies it at once through a full refresh.
	 */
	public void setControlsDisabled(boolean disabled) {
		this.disabled = disabled;
		refresh();
	}

	public JButton getDefaultButton() {
		return defaultButton;
	}

	// ------------------------------------------------------------------------------------------
	// Laden
	// ------------------------------------------------------------------------------------------

	private Document load(String file) {
		// Resolves the file through the context. A missing resource and a parse error both become
		// an IllegalStateException that names the file.
		URL url = context.getXmlResource(file);
		if (url == null)
			throw new IllegalStateException("Dialog " + file + " zu " + context.getClass().getName() + " nicht gefunden.");
		try {
			DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
			// Comment nodes are dropped while parsing; children() also skips text and whitespace
			// nodes, so only elements reach the builders.
			f.setIgnoringComments(true);
			return f.newDocumentBuilder().parse(url.openStream());
		} catch (Exception e) {
			throw new IllegalStateException("Dialog " + file + " fehlerhaft: " + e.getMessage(), e);
		}
	}

	/**
	 * Direct child elements in document order; text, whitespace and other node kinds are skipped.
	 */
	private static List<Element> children(Element e) {
		List<Element> l = new ArrayList<Element>();
		NodeList nl = e.getChildNodes();
		for (int i = 0; i < nl.getLength(); i++)
			if (nl.item(i).getNodeType() == Node.ELEMENT_NODE)
				l.add((Element) nl.item(i));
		return l;
	}

	/**
	 * getAttribute returns "" for a missing attribute, so this helper returns null to tell absent
	 * apart from empty.
	 */
	private static String attr(Element e, String name) {
		return e.hasAttribute(name) ? e.getAttribute(name) : null;
	}

	/**
	 * Trims before parsing and falls back to def when the attribute is absent or not a number; for
	 * example span=" 2 " gives 2 and span="x" gives 1.
	 */
	private static int intAttr(Element e, String name, int def) {
		try {
			return e.hasAttribute(name) ? Integer.parseInt(e.getAttribute(name).trim()) : def;
		} catch (NumberFormatException ex) {
			return def;
		}
	}

	// ------------------------------------------------------------------------------------------
	// Formular: Zeilen untereinander, Zellen einer <row> nebeneinander
	// ------------------------------------------------------------------------------------------

	private int buildForm(JPanel panel, Element parent, Scope scope, List<Binding> out, int y) {
		// Fuellspalte: der Inhalt steht links
		GridBagConstraints filler = constraints(99, y, 1);
		// The filler in column 99 takes the space right of the cells. With its tiny weight, nearly
		// all extra width goes to input cells of weight 1, and it gets the rest only when no cell
		// has weight. This assumes rows use fewer than 99 columns.
		filler.weightx = 0.0001;
		panel.add(new JLabel(), filler);
		// Each child element takes one grid row y; the children of a row element are placed left
		// to right.
		for (Element e : children(parent)) {
			String tag = e.getTagName();
			if (tag.equals("row")) {
				// x advances by each cell's span: a label, a text field with span 2 and a button
				// land at columns 0, 1 and 3.
				int x = 0;
				List<JComponent> cells = new ArrayList<JComponent>();
				for (Element c : children(e)) {
					JComponent comp = build(c, scope, out);
					if (comp == null)
						continue;
					int span = intAttr(c, "span", 1);
					GridBagConstraints gc = constraints(x, y, span);
					// Inputs (anything not a label, button, check box or radio button, including
					// combos, panels and scroll panes) stretch horizontally and take the extra
					// width.
					gc.weightx = isInput(comp) ? 1 : 0;
					gc.fill = isInput(comp) ? GridBagConstraints.HORIZONTAL : GridBagConstraints.NONE;
					if (c.getTagName().equals("label") && intAttr(c, "span", 1) == 1)
						gc.anchor = GridBagConstraints.WEST;
					panel.add(comp, gc);
					cells.add(comp);
					x += span;
				}
				// A row's visible expression shows or hides all of its cells together and is
				// evaluated in the row's param scope.
				String visible = attr(e, "visible");
				if (visible != null)
					out.add(visibility(cells, visible, paramScope(e, scope)));
			} else if (tag.equals("include") && attr(e, "file") != null) {
				// A static include is parsed once at build time and laid out inline in the same
				// panel. One is subtracted because the y++ below would otherwise leave a row
				// empty: from y=4 with three included elements, buildForm returns 7, y becomes 6
				// and then 7.
				y = buildForm(panel, load(attr(e, "file")).getDocumentElement(), scope, out, y) - 1;
			} else {
				JComponent comp = build(e, scope, out);
				if (comp == null)
					continue;
				// All other elements span the whole width, up to the last column.
				GridBagConstraints gc = constraints(0, y, GridBagConstraints.REMAINDER);
				gc.fill = GridBagConstraints.HORIZONTAL;
				gc.weightx = 1;
				// Components that scroll or hold several lines also take extra height.
				if (tag.equals("table") || tag.equals("tree") || tag.equals("area") || tag.equals("list") || tag.equals("tabs")) {
					gc.fill = GridBagConstraints.BOTH;
					gc.weighty = 1;
				}
				panel.add(comp, gc);
			}
			// One row per child element; a null component in the else branch skips this step
			// through continue.
			y++;
		}
		return y;
	}

	/**
	 * Shared defaults for every cell: 3/4 pixel insets and a west anchor.
	 */
	private static GridBagConstraints constraints(int x, int y, int span) {
		GridBagConstraints gc = new GridBagConstraints();
		gc.gridx = x;
		gc.gridy = y;
		gc.gridwidth = span;
		gc.insets = new Insets(3, 4, 3, 4);
		gc.anchor = GridBagConstraints.WEST;
		return gc;
	}

	private static boolean isInput(JComponent c) {
		return !(c instanceof JLabel) && !(c instanceof JButton) && !(c instanceof JCheckBox) && !(c instanceof JRadioButton);
	}

	// ------------------------------------------------------------------------------------------
	// Elemente
	// ------------------------------------------------------------------------------------------

	private JComponent build(Element e, Scope scope, List<Binding> out) {
		// Every tag is dispatched to its builder; afterwards name, tooltip, visible and enabled
		// are handled the same way for all of them. An unknown tag stops building with an
		// IllegalStateException.
		String tag = e.getTagName();
		JComponent c;
		switch (tag) {
		case "label":
		case "html":
			c = label(e, scope, out);
			break;
		case "text":
		case "password":
		case "area":
			c = text(e, scope, out);
			break;
		case "check":
			c = check(e, scope, out);
			break;
		case "radio":
			c = radio(e, scope, out);
			break;
		case "combo":
			c = combo(e, scope, out);
			break;
		case "list":
			c = list(e, scope, out);
			break;
		case "table":
			c = table(e, scope, out);
			break;
		case "tree":
			c = tree(e, scope, out);
			break;
		case "button":
			c = button(e, scope, out);
			break;
		case "buttons": {
			// Children of buttons, of any element type, are built recursively and placed
			// right-aligned; their bindings go into the same list.
			JPanel p = new JPanel(new FlowLayout(FlowLayout.RIGHT, 6, 2));
			p.setOpaque(false);
			for (Element b : children(e)) {
				JComponent comp = build(b, scope, out);
				if (comp != null)
					p.add(comp);
			}
			c = p;
			break;
		}
		case "panel": {
			// A nested form with its own grid but the same scope and binding list; the row count
			// it returns is not needed.
			JPanel p = new JPanel(new GridBagLayout());
			p.setOpaque(false);
			if (attr(e, "title") != null)
				p.setBorder(BorderFactory.createTitledBorder(e.getAttribute("title")));
			buildForm(p, e, scope, out, 0);
			c = p;
			break;
		}
		case "tabs":
			c = tabs(e, scope, out);
			break;
		// These are dynamic sections. buildForm handles an include that has a file attribute
		// statically, so an include reaches this case only without one, for example inside
		// buttons.
		case "include":
		case "repeat":
		case "foreach":
			c = section(e, scope, out);
			break;
		case "separator":
			c = new JSeparator();
			break;
		case "space": {
			JLabel l = new JLabel();
			// An empty label used as a gap, 8 by 8 pixels unless width or height is given.
			l.setPreferredSize(new Dimension(intAttr(e, "width", 8), intAttr(e, "height", 8)));
			c = l;
			break;
		}
		default:
			throw new IllegalStateException("Unbekanntes Element <" + tag + "> in " + context.getXmlFile());
		}
		String name = attr(e, "name");
		if (name != null) {
			// For scroll-wrapped elements (area, list, table, tree), focus, error borders and the
			// name go to the inner view, while context.cache keeps the outer component; the tree
			// binding later compares that entry with its scroll pane.
			JComponent target = c instanceof JScrollPane ? (JComponent) ((JScrollPane) c).getViewport().getView() : c;
			target.setName(name);
			named.put(name, target);
			context.cache.put(name, c);
			// The original border is recorded before any error mark can replace it.
			borders.put(target, target.getBorder());
			final String n = name;
			// Tells the context which named field got focus last.
			target.addFocusListener(new FocusAdapter() {
				@Override
				public void focusGained(FocusEvent ev) {
					context.setFocusCandidateName(n);
				}
			});
		}
		if (attr(e, "tooltip") != null)
			c.setToolTipText(e.getAttribute("tooltip"));
		// This visibility binding is added after the builder's own binding, so it runs after the
		// component has received its value.
		String visible = flagExpr(e, "visible", "Visible", scope);
		if (visible != null)
			out.add(visibility(java.util.Collections.singletonList(c), visible, scope));
		String enabled = flagExpr(e, "enabled", "Enabled", scope);
		if (enabled != null) {
			// The enabled expression targets the inner view, which is also what the controls list
			// holds for list, table and tree.
			final JComponent target = c instanceof JScrollPane ? (JComponent) ((JScrollPane) c).getViewport().getView() : c;
			final String expr = enabled;
			out.add(new Binding() {
				public void refresh() {
					target.setEnabled(B2XmlExpression.isTrue(B2XmlExpression.get(expr, scope)));
				}
			});
		}
		return c;
	}

	/** Ausdruck fuer Sichtbarkeit/Sperre: das Attribut oder das Kennzeichen is[Name]Visible/Enabled. */
	private String flagExpr(Element e, String attribute, String suffix, Scope scope) {
		// The explicit attribute wins. Otherwise the implicit property "is" + capitalize(name) +
		// suffix is used, and only if the scope can resolve it; when it is not found or the lookup
		// throws, no binding is made and the component keeps its built state.
		String expr = attr(e, attribute);
		if (expr != null)
			return expr;
		String name = attr(e, "name");
		if (name == null)
			return null;
		String implicit = "is" + B2XmlExpression.capitalize(name) + suffix;
		try {
			return B2XmlExpression.find(implicit, scope) == B2XmlExpression.NOT_FOUND ? null : implicit;
		} catch (RuntimeException ex) {
			return null;
		}
	}

	/**
	 * One evaluation per refresh decides the visibility of all the given components together.
	 */
	private Binding visibility(final List<JComponent> comps, final String expr, final Scope scope) {
		return new Binding() {
			public void refresh() {
				boolean v = B2XmlExpression.isTrue(B2XmlExpression.get(expr, scope));
				for (JComponent c : comps)
					c.setVisible(v);
			}
		};
	}

	/**
	 * Without a value attribute the name doubles as the bound expression.
	 */
	private String valueExpr(Element e) {
		String v = attr(e, "value");
		return v != null ? v : attr(e, "name");
	}

	/**
	 * Returns the same scope object when there is no param attribute, otherwise a derived scope
	 * made by withParam.
	 */
	private Scope paramScope(Element e, Scope scope) {
		return attr(e, "param") == null ? scope : scope.withParam(e.getAttribute("param"));
	}

	/** Loest eine Aktion aus; actionObject: Zeilenobjekt oder Index. */
	private void fire(String code, Object sender, Object actionObject) {
		// Events raised while a refresh runs are programmatic and are dropped. An empty code means
		// no action, only a refresh; any other code becomes a B2Action on the global queue,
		// carrying the context, sender and object.
		if (updating)
			return;
		if (code == null || code.isEmpty()) {
			// ohne Aktion: nur die Anzeige auffrischen (Sichtbarkeit, abhaengige Werte); im Fenster,
			// damit ein Dialog mit sichtbar gewordenen Teilen waechst
			if (context != null && context.getWindow() != null) {
				context.getWindow().requestRefresh();
				return;
			}
			// Without a window the refresh is deferred with invokeLater until the current event
			// has been handled, and errors are logged rather than thrown back into Swing.
			javax.swing.SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					try {
						refresh();
					} catch (RuntimeException e) {
						B2Protocol.getInstance().error(e);
					}
				}
			});
			return;
		}
		B2ActionQueue.getInstance().addAndExecute(new B2Action(context, sender, code, actionObject));
	}

	/** Aktionscode eines Attributs: "!name" oder Grossbuchstaben direkt, sonst ein Ausdruck. */
	private String actionCode(String attribute, Scope scope) {
		// A value starting with "!" or already all upper case is taken literally: "SAVE" and
		// "!save" stay as they are, and so does "123", since it equals its upper case. Anything
		// else is evaluated, and its toString is used; a null result makes fire only refresh.
		if (attribute == null)
			return null;
		if (attribute.startsWith("!") || attribute.equals(attribute.toUpperCase()))
			return attribute;
		Object v = B2XmlExpression.get(attribute, scope);
		return v == null ? null : v.toString();
	}

	private Object actionObject(Scope scope) {
		// Inside foreach the row object, otherwise the scope's index, whatever that holds.
		return scope.hasRow ? scope.row : scope.index;
	}

	private JComponent label(Element e, final Scope baseScope, List<Binding> out) {
		final Scope scope = paramScope(e, baseScope);
		// A missing text becomes a single space, so the label still takes the height of a line of
		// text.
		final JLabel label = new JLabel(attr(e, "text") == null ? " " : e.getAttribute("text"));
		if ("true".equals(attr(e, "bold")))
			label.setFont(LookAndFeel.getInstance().getDefaultFontBold());
		final String value = attr(e, "value");
		if (value != null) {
			out.add(new Binding() {
				public void refresh() {
					Object v = B2XmlExpression.get(value, scope);
					// An Icon value replaces the text; any other value is shown as text, with an
					// empty string shown as a space.
					if (v instanceof Icon) {
						label.setIcon((Icon) v);
						label.setText("");
					} else {
						String s = B2XmlExpression.text(v);
						label.setText(s.isEmpty() ? " " : s);
					}
				}
			});
		}
		return label;
	}

	private JComponent text(Element e, final Scope baseScope, List<Binding> out) {
		final Scope scope = paramScope(e, baseScope);
		final String tag = e.getTagName();
		final JTextComponent field;
		if (tag.equals("area")) {
			// Wraps at word boundaries with defaults of 5 rows and 40 columns; it is returned
			// inside a JScrollPane.
			JTextArea area = new JTextArea(intAttr(e, "rows", 5), intAttr(e, "columns", 40));
			area.setLineWrap(true);
			area.setWrapStyleWord(true);
			field = area;
		} else {
			// Masked input comes from either the password tag or password="true" on a text
			// element.
			javax.swing.JTextField tf = tag.equals("password") || "true".equals(attr(e, "password")) ? new JPasswordField(intAttr(e, "columns", 20))
					: new javax.swing.JTextField(intAttr(e, "columns", 20));
			field = tf;
		}
		final String value = valueExpr(e);
		final boolean readonly = "true".equals(attr(e, "readonly"));
		final boolean empty = "true".equals(attr(e, "empty"));
		final String action = attr(e, "action");
		// Read-only fields cannot be edited, are excluded from controls and get the look and
		// feel's disabled background only under BtfLookAndFeel.
		if (readonly) {
			field.setEditable(false);
			LookAndFeel laf = LookAndFeel.getInstance();
			if (laf instanceof BtfLookAndFeel)
				field.setBackground(((BtfLookAndFeel) laf).getDefaultDisabledTextBackground());
		} else
			controls.add(field);
		// One-element arrays give mutable state shared by the document listener, the Enter and
		// focus listeners and the binding.
		final String[] lastWritten = { null };
		final boolean[] changed = { false };
		field.getDocument().addDocumentListener(new DocumentListener() {
			public void insertUpdate(DocumentEvent ev) {
				take();
			}

			public void removeUpdate(DocumentEvent ev) {
				take();
			}

			public void changedUpdate(DocumentEvent ev) {
			}

			// Every keystroke writes the whole text into the value expression. If the write
			// throws, for example on text that cannot be converted, the text turns red instead of
			// the error spreading. changed remembers an edit for the focus-lost action.
			private void take() {
				if (updating || readonly)
					return;
				changed[0] = true;
				String t = field.getText();
				lastWritten[0] = t;
				try {
					B2XmlExpression.set(value, scope, t);
					field.setForeground(Color.black);
				} catch (RuntimeException ex) {
					field.setForeground(Color.red);
				}
			}
		});
		if (field instanceof javax.swing.JTextField) {
			((javax.swing.JTextField) field).addActionListener(new ActionListener() {
				// Enter fires the field's action and clears changed, so the following focus loss
				// does not fire it again; without an action it clicks the root pane's default
				// button.
				public void actionPerformed(ActionEvent ev) {
					if (action != null) {
						changed[0] = false;
						fire(action, field, actionObject(scope));
					} else if (field.getRootPane() != null && field.getRootPane().getDefaultButton() != null)
						field.getRootPane().getDefaultButton().doClick();
				}
			});
		}
		if (action != null) {
			field.addFocusListener(new FocusAdapter() {
				@Override
				public void focusLost(FocusEvent ev) {
					// Fires only after an edit since the last refresh or Enter; temporary focus
					// loss, such as to another window, is ignored.
					if (changed[0] && !ev.isTemporary()) {
						changed[0] = false;
						fire(action, field, actionObject(scope));
					}
				}
			});
		}
		out.add(new Binding() {
			public void refresh() {
				// With empty="true" a null value is written back as "", just as if the user had
				// cleared the field.
				Object v = B2XmlExpression.get(value, scope);
				// empty="true": ein leeres Feld (null) bekommt "" wie nach einer Eingabe
				if (v == null && empty)
					B2XmlExpression.set(value, scope, "");
				String t = B2XmlExpression.text(v);
				// While the user types, a model value equal to the trimmed typed text is not
				// written back, so trailing spaces and the caret survive: typing "abc " writes
				// "abc ", and if the model holds "abc" the field keeps "abc ".
				if (field.isFocusOwner() && lastWritten[0] != null && t.equals(lastWritten[0].trim()))
					return;
				// Text is set only when it differs, which keeps the caret and selection of an
				// unchanged field.
				if (!t.equals(field.getText())) {
					field.setText(t);
					field.setForeground(Color.black);
				}
				// After a refresh the field counts as unedited, so focus loss fires no action
				// until the next keystroke.
				lastWritten[0] = null;
				changed[0] = false;
			}
		});
		if (field instanceof JTextArea) {
			return new JScrollPane(field);
		}
		return field;
	}

	private JComponent check(Element e, final Scope baseScope, List<Binding> out) {
		final Scope scope = paramScope(e, baseScope);
		final JCheckBox box = new JCheckBox(attr(e, "text") == null ? "" : e.getAttribute("text"));
		box.setOpaque(false);
		controls.add(box);
		final String value = valueExpr(e);
		final String action = attr(e, "action");
		// Writes the selection as a Boolean and then fires the action; a missing action only
		// refreshes.
		box.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ev) {
				if (updating)
					return;
				B2XmlExpression.set(value, scope, Boolean.valueOf(box.isSelected()));
				fire(action, box, actionObject(scope));
			}
		});
		out.add(new Binding() {
			public void refresh() {
				box.setSelected(B2XmlExpression.isTrue(B2XmlExpression.get(value, scope)));
			}
		});
		return box;
	}

	/**
	 * Groups for the root scope, keyed by value expression. Groups for other scopes are keyed by
	 * scope identity, so radios of each repeat or foreach iteration form their own group even with
	 * the same expression.
	 */
	private final Map<String, ButtonGroup> radioGroups = new HashMap<String, ButtonGroup>();
	private final Map<Scope, Map<String, ButtonGroup>> scopeRadioGroups = new IdentityHashMap<Scope, Map<String, ButtonGroup>>();

	/**
	 * Uses the given scope as it is, without paramScope, so the scope identity used for grouping
	 * is the section's own.
	 */
	private JComponent radio(Element e, final Scope scope, List<Binding> out) {
		final JRadioButton radio = new JRadioButton(attr(e, "text") == null ? "" : e.getAttribute("text"));
		radio.setOpaque(false);
		controls.add(radio);
		final String value = attr(e, "value");
		// A missing option counts as "".
		final String option = attr(e, "option") == null ? "" : e.getAttribute("option");
		final String action = attr(e, "action");
		Map<String, ButtonGroup> groups = scope == rootScope ? radioGroups
				: scopeRadioGroups.computeIfAbsent(scope, s -> new HashMap<String, ButtonGroup>());
		ButtonGroup group = groups.get(value);
		if (group == null)
			groups.put(value, group = new ButtonGroup());
		group.add(radio);
		radio.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ev) {
				// Deselect events are dropped; only the radio that became selected writes its
				// option.
				if (updating || !radio.isSelected())
					return;
				B2XmlExpression.set(value, scope, option);
				fire(action, radio, actionObject(scope));
			}
		});
		out.add(new Binding() {
			public void refresh() {
				// Selected when the trimmed text of the bound value equals this radio's option.
				radio.setSelected(option.equals(B2XmlExpression.text(B2XmlExpression.get(value, scope)).trim()));
			}
		});
		return radio;
	}

	/** Eintraege einer Liste: Collection, Array oder Map (Eintraege). */
	private static List<Object> items(Object list) {
		// A Map gives its entries, a Collection or array its elements, any other non-null object a
		// single item, and null an empty list. The list is always fresh, so callers may add to it.
		List<Object> items = new ArrayList<Object>();
		if (list instanceof Map)
			items.addAll(((Map<?, ?>) list).entrySet());
		else if (list instanceof Collection)
			items.addAll((Collection<?>) list);
		else if (list instanceof Object[])
			items.addAll(java.util.Arrays.asList((Object[]) list));
		else if (list != null)
			items.add(list);
		return items;
	}

	/** Wert eines Eintrags fuer das gebundene Feld (bei Map-Eintraegen der Schluessel). */
	private static Object itemValue(Object item) {
		// For Map entries the key is written to and compared with the bound value, while the combo
		// renderer shows the entry's value.
		return item instanceof Map.Entry ? ((Map.Entry<?, ?>) item).getKey() : item;
	}

	private static boolean matches(Object item, Object value) {
		Object v = itemValue(item);
		// Equality or identity match first. If the value is a B2DataElementItem or the item is a
		// String, the trimmed texts are compared, so item "A " matches value "A".
		if (Objects.equals(v, value) || item == value)
			return true;
		if (value instanceof de.ixnovo.DataItems.B2DataElementItem || v instanceof String)
			return B2XmlExpression.text(v).trim().equals(B2XmlExpression.text(value).trim());
		return false;
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private Object renderer(Element e) {
		// The attribute names a class that is created through its no-argument constructor; any
		// failure stops the build. Callers use the result only if it implements the renderer
		// interface they need.
		String cls = attr(e, "renderer");
		if (cls == null)
			return null;
		try {
			return Class.forName(cls).getDeclaredConstructor().newInstance();
		} catch (Exception ex) {
			throw new IllegalStateException("Renderer " + cls + ": " + ex, ex);
		}
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private JComponent combo(Element e, final Scope baseScope, List<Binding> out) {
		final Scope scope = paramScope(e, baseScope);
		final JComboBox<Object> combo = new JComboBox<Object>();
		controls.add(combo);
		final Object renderer = renderer(e);
		if (renderer instanceof ListCellRenderer)
			combo.setRenderer((ListCellRenderer) renderer);
		else
			combo.setRenderer(new javax.swing.DefaultListCellRenderer() {
				private static final long serialVersionUID = 1L;

				@Override
				public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
					Object shown = value instanceof Map.Entry ? ((Map.Entry<?, ?>) value).getValue() : value;
					String s = B2XmlExpression.text(shown);
					return super.getListCellRendererComponent(list, s.isEmpty() ? " " : s, index, isSelected, cellHasFocus);
				}
			});
		final String value = valueExpr(e);
		final String listExpr = attr(e, "list");
		final String action = attr(e, "action");
		final boolean empty = "true".equals(attr(e, "empty"));
		// The last item list put into the model. The model is replaced only when the new items
		// differ by equals, which keeps the open popup and its selection.
		final List<Object>[] shown = new List[] { null };
		combo.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ev) {
				if (updating)
					return;
				Object item = combo.getSelectedItem();
				// Writes the item's value, which is the key for Map entries; the blank entry
				// writes null.
				B2XmlExpression.set(value, scope, item == null ? null : itemValue(item));
				fire(action, combo, actionObject(scope));
			}
		});
		out.add(new Binding() {
			public void refresh() {
				List<Object> items = items(B2XmlExpression.get(listExpr, scope));
				// empty="true" adds null at the top as a blank choice.
				if (empty)
					items.add(0, null);
				if (!items.equals(shown[0])) {
					shown[0] = items;
					combo.setModel(new DefaultComboBoxModel<Object>(items.toArray()));
				}
				Object current = B2XmlExpression.get(value, scope);
				int sel = -1;
				// Null items are skipped, so the blank entry is never matched and sel stays -1 for
				// an unmatched value.
				for (int i = 0; i < items.size(); i++)
					if (items.get(i) != null && matches(items.get(i), current)) {
						sel = i;
						break;
					}
				// Index -1 clears the selection before an unlisted value is set directly on the
				// model.
				combo.setSelectedIndex(sel);
				// ein Wert, den die Liste nicht (mehr) anbietet, wird trotzdem gezeigt (z.B. der
				// Buchungskreis einer bestehenden Berechtigung)
				if (sel < 0 && current != null)
					combo.getModel().setSelectedItem(current);
			}
		});
		return combo;
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private JComponent list(Element e, final Scope scope, List<Binding> out) {
		final DefaultListModel<Object> model = new DefaultListModel<Object>();
		final JList<Object> list = new JList<Object>(model);
		controls.add(list);
		final boolean multi = "true".equals(attr(e, "multi"));
		list.setSelectionMode(multi ? ListSelectionModel.MULTIPLE_INTERVAL_SELECTION : ListSelectionModel.SINGLE_SELECTION);
		list.setVisibleRowCount(intAttr(e, "rows", 8));
		final Object renderer = renderer(e);
		if (renderer instanceof ListCellRenderer)
			list.setCellRenderer((ListCellRenderer) renderer);
		final String value = attr(e, "value");
		final String listExpr = attr(e, "list");
		final String action = attr(e, "action");
		final String dblclick = attr(e, "dblclick");
		list.addListSelectionListener(ev -> {
			// Without a value expression a selection neither writes nor fires. In multi mode a
			// list of item values is written. The action object is the selection itself, not a row
			// or index.
			if (updating || ev.getValueIsAdjusting() || value == null)
				return;
			Object sel;
			if (multi) {
				List<Object> l = new ArrayList<Object>();
				for (Object o : list.getSelectedValuesList())
					l.add(itemValue(o));
				sel = l;
			} else
				sel = list.getSelectedValue() == null ? null : itemValue(list.getSelectedValue());
			B2XmlExpression.set(value, scope, sel);
			fire(action, list, sel);
		});
		if (dblclick != null) {
			list.addMouseListener(new MouseAdapter() {
				@Override
				public void mouseClicked(MouseEvent ev) {
					// A double click fires the dblclick code, resolved at click time, with the
					// value of the selected item.
					if (ev.getClickCount() == 2 && list.getSelectedValue() != null)
						fire(actionCode(dblclick, scope), list, itemValue(list.getSelectedValue()));
				}
			});
		}
		out.add(new Binding() {
			public void refresh() {
				List<Object> items = items(B2XmlExpression.get(listExpr, scope));
				// The model is rebuilt only when the items differ element by element, which keeps
				// selection and scroll position otherwise.
				boolean same = items.size() == model.size();
				for (int i = 0; same && i < items.size(); i++)
					same = Objects.equals(items.get(i), model.get(i));
				if (!same) {
					model.clear();
					for (Object o : items)
						model.addElement(o);
				}
				if (value != null) {
					Object current = B2XmlExpression.get(value, scope);
					List<Integer> idx = new ArrayList<Integer>();
					for (int i = 0; i < items.size(); i++) {
						// In multi mode with a Collection value each item is compared with every
						// element; otherwise each item is compared with the single value, and
						// every match is selected.
						if (multi && current instanceof Collection) {
							for (Object c : (Collection<?>) current)
								if (matches(items.get(i), c))
									idx.add(i);
						} else if (matches(items.get(i), current))
							idx.add(i);
					}
					int[] a = new int[idx.size()];
					for (int i = 0; i < a.length; i++)
						a[i] = idx.get(i);
					list.setSelectedIndices(a);
				}
			}
		});
		return new JScrollPane(list);
	}

	// ------------------------------------------------------------------------------------------
	// Tabelle
	// ------------------------------------------------------------------------------------------

	private static final class Column {
		/**
		 * One column element. value, icon, visible, font and color are expressions evaluated per
		 * row; title, type and align are literal; width is in characters, multiplied by 8 for
		 * pixels.
		 */
		String title, value, type, icon, action, visible, font, color, align;
		int width;
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private JComponent table(final Element e, final Scope scope, List<Binding> out) {
		// The name also keys the sort keys stored in XmlTableSettings; without one, the context
		// class name plus ".table" is used.
		final String name = attr(e, "name") == null ? context.getClass().getName() + ".table" : e.getAttribute("name");
		final String modelExpr = attr(e, "model");
		final String value = attr(e, "value");
		final String filter = attr(e, "filter");
		final String sorterExpr = attr(e, "sorter");
		final String action = attr(e, "action");
		final String dblclick = attr(e, "dblclick");
		final boolean multi = "true".equals(attr(e, "multi"));
		final List<Column> columns = new ArrayList<Column>();
		// Only column children count, and their order gives the model column index used by the
		// renderer, cellValue and the click handler.
		for (Element c : children(e)) {
			if (!c.getTagName().equals("column"))
				continue;
			Column col = new Column();
			col.title = attr(c, "title") == null ? "" : c.getAttribute("title");
			col.value = attr(c, "value");
			col.type = attr(c, "type") == null ? "text" : c.getAttribute("type");
			col.icon = attr(c, "icon");
			col.action = attr(c, "action");
			col.visible = attr(c, "visible");
			col.font = attr(c, "font");
			col.color = attr(c, "color");
			col.align = attr(c, "align");
			col.width = intAttr(c, "width", 0);
			columns.add(col);
		}
		final String[] titles = new String[columns.size()];
		for (int i = 0; i < titles.length; i++)
			titles[i] = columns.get(i).title;

		final JTable table = new JTable();
		controls.add(table);
		table.setFillsViewportHeight(true);
		table.setSelectionMode(multi ? ListSelectionModel.MULTIPLE_INTERVAL_SELECTION : ListSelectionModel.SINGLE_SELECTION);
		LookAndFeel laf = LookAndFeel.getInstance();
		if (laf instanceof BtfLookAndFeel) {
			table.getTableHeader().setBackground(((BtfLookAndFeel) laf).getDefaultTableHeaderBackground());
			table.setSelectionBackground(((BtfLookAndFeel) laf).getDefaultTableSelectionBackground());
			table.setSelectionForeground(Color.black);
		}
		// The model currently shown; null until a refresh finds an XmlTableModel, and every
		// listener waits for it.
		final XmlTableModel<Object>[] current = new XmlTableModel[] { null };

		table.setDefaultRenderer(Object.class, new DefaultTableCellRenderer() {
			private static final long serialVersionUID = 1L;

			@Override
			public Component getTableCellRendererComponent(JTable t, Object v, boolean isSelected, boolean hasFocus, int row, int column) {
				// Icons are drawn without text. Font and color expressions use the row's scope,
				// selected cells keep the selection foreground, and expression errors are logged
				// at fine level while the defaults remain.
				super.getTableCellRendererComponent(t, v instanceof Icon ? "" : B2XmlExpression.text(v), isSelected, hasFocus, row, column);
				setIcon(v instanceof Icon ? (Icon) v : null);
				Column col = columns.get(t.convertColumnIndexToModel(column));
				Object rowValue = current[0].getRowValue(t.convertRowIndexToModel(row));
				Scope rs = scope.withRow(rowValue);
				setFont(t.getFont());
				if (!isSelected)
					setForeground(t.getForeground());
				try {
					if (col.font != null) {
						Object f = B2XmlExpression.get(col.font, rs);
						if (f instanceof Font)
							setFont((Font) f);
					}
					if (col.color != null && !isSelected) {
						Object c = B2XmlExpression.get(col.color, rs);
						if (c instanceof Color)
							setForeground((Color) c);
					}
				} catch (RuntimeException ex) {
					B2Protocol.getInstance().fine(ex.toString());
				}
				// right aligns right, center or a button type centers, anything else aligns left.
				setHorizontalAlignment("right".equals(col.align) ? SwingConstants.RIGHT
						: "center".equals(col.align) || "button".equals(col.type) ? SwingConstants.CENTER : SwingConstants.LEFT);
				return this;
			}
		});

		// The selection is written and fired as both the sender and the action object.
		table.getSelectionModel().addListSelectionListener(ev -> {
			if (updating || ev.getValueIsAdjusting() || current[0] == null)
				return;
			Object sel = selection(table, current[0], multi);
			if (value != null)
				B2XmlExpression.set(value, scope, sel);
			fire(action, sel, sel);
		});
		table.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent ev) {
				// Ignores clicks outside a cell, without a model or on a disabled table. A single
				// click in a button column fires that column's action with the row object if the
				// column is visible for that row; a double click elsewhere fires dblclick.
				int row = table.rowAtPoint(ev.getPoint());
				int col = table.columnAtPoint(ev.getPoint());
				if (row < 0 || col < 0 || current[0] == null || !table.isEnabled())
					return;
				Object rowValue = current[0].getRowValue(table.convertRowIndexToModel(row));
				Column c = columns.get(table.convertColumnIndexToModel(col));
				if ("button".equals(c.type) && c.action != null && ev.getClickCount() == 1) {
					if (c.visible == null || B2XmlExpression.isTrue(B2XmlExpression.get(c.visible, scope.withRow(rowValue))))
						fire(c.action, rowValue, rowValue);
				} else if (ev.getClickCount() == 2 && dblclick != null) {
					fire(actionCode(dblclick, scope), rowValue, rowValue);
				}
			}
		});

		out.add(new Binding() {
			public void refresh() {
				// A non-model value shows an empty default model with the titles; this reset
				// happens once, when a model was shown before.
				Object m = B2XmlExpression.get(modelExpr, scope);
				if (!(m instanceof XmlTableModel)) {
					if (current[0] != null) {
						current[0] = null;
						table.setRowSorter(null);
						table.setModel(new javax.swing.table.DefaultTableModel(titles, 0));
					}
					return;
				}
				XmlTableModel<Object> model = (XmlTableModel<Object>) m;
				TableRowSorter sorter;
				// On a new model instance the column values are bound to cellValue, the model is
				// installed and a sorter is chosen: the one from the sorter expression if it was
				// built for this model, else an XmlTableDefaultRowSorter. Sort changes by the user
				// are stored, not those made during refresh.
				if (model != current[0]) {
					current[0] = model;
					model.setColumns(titles, (rowValue, column) -> cellValue(columns.get(column), scope.withRow(rowValue)));
					table.setModel(model);
					Object s = sorterExpr == null ? null : B2XmlExpression.get(sorterExpr, scope);
					sorter = s instanceof TableRowSorter && ((TableRowSorter) s).getModel() == model ? (TableRowSorter) s
							: new XmlTableDefaultRowSorter(model);
					final TableRowSorter fs = sorter;
					sorter.addRowSorterListener(ev -> {
						if (!updating)
							XmlTableSettings.setSortKeys(name, fs.getSortKeys());
					});
					table.setRowSorter(sorter);
					for (int i = 0; i < columns.size(); i++) {
						int w = columns.get(i).width;
						if (w > 0) {
							// Preferred width is width times 8, and a button column is capped 8
							// pixels wider: width 3 gives 24 and at most 32.
							table.getColumnModel().getColumn(i).setPreferredWidth(w * 8);
							if ("button".equals(columns.get(i).type))
								table.getColumnModel().getColumn(i).setMaxWidth(w * 8 + 8);
						}
					}
				} else {
					// The same model instance only announces changed data, so the cells are read
					// again.
					sorter = (TableRowSorter) table.getRowSorter();
					model.fireTableDataChanged();
				}
				if (filter != null) {
					Object f = B2XmlExpression.get(filter, scope);
					// A filter expression that gives no RowFilter removes the filter.
					sorter.setRowFilter(f instanceof RowFilter ? (RowFilter) f : null);
				}
				// Stored sort keys are applied only when they differ from the sorter's, an empty
				// key list counting as null; sort() re-sorts after the data change in any case.
				List<? extends RowSorter.SortKey> keys = XmlTableSettings.getSortKeys(name);
				if (!Objects.equals(keys, sorter.getSortKeys().isEmpty() ? null : sorter.getSortKeys()))
					sorter.setSortKeys(keys);
				sorter.sort();
				// Auswahl
				table.clearSelection();
				// Clearing and reselecting happen while updating, so the listener writes nothing.
				// Each wanted object is looked up in the model, and rows hidden by the filter
				// (view index -1) stay unselected.
				if (value != null) {
					Object sel = B2XmlExpression.get(value, scope);
					Collection<?> sels = multi && sel instanceof Collection ? (Collection<?>) sel : java.util.Collections.singletonList(sel);
					for (Object o : sels) {
						int mi = o == null ? -1 : model.getRowIndexFrom(o);
						int vi = mi < 0 ? -1 : table.convertRowIndexToView(mi);
						if (vi >= 0) {
							// die Auswahl ist die Zeile des Modells (nach neuem Modell ein gleiches, neues Objekt)
							if (!multi && model.getRowValue(mi) != o)
								B2XmlExpression.set(value, scope, model.getRowValue(mi));
							table.addRowSelectionInterval(vi, vi);
							// Scrolls to each selected row; in multi mode the last one stays in
							// view.
							table.scrollRectToVisible(table.getCellRect(vi, 0, true));
						}
					}
				}
			}
		});
		JScrollPane sp = new JScrollPane(table);
		// Width is at least 400 pixels or 100 per column; height is rows (default 12) times the
		// row height plus 28. Five columns with 16-pixel rows give 500 by 220.
		sp.setPreferredSize(new Dimension(Math.max(400, columns.size() * 100), intAttr(e, "rows", 12) * table.getRowHeight() + 28));
		return sp;
	}

	private Object cellValue(Column col, Scope rs) {
		// A column hidden for this row shows "", a button column with an icon shows the icon,
		// otherwise the value or "" if none; errors are logged at fine level and show "".
		try {
			if (col.visible != null && !B2XmlExpression.isTrue(B2XmlExpression.get(col.visible, rs)))
				return "";
			if ("button".equals(col.type) && col.icon != null)
				return B2XmlExpression.get(col.icon, rs);
			return col.value == null ? "" : B2XmlExpression.get(col.value, rs);
		} catch (RuntimeException ex) {
			B2Protocol.getInstance().fine(ex.toString());
			return "";
		}
	}

	private static Object selection(JTable table, XmlTableModel<Object> model, boolean multi) {
		// Rows are taken in view order and mapped to model rows. In multi mode a list is returned,
		// which may be empty; otherwise the first selected row object or null.
		int[] rows = table.getSelectedRows();
		if (multi) {
			List<Object> l = new ArrayList<Object>();
			for (int r : rows)
				l.add(model.getRowValue(table.convertRowIndexToModel(r)));
			return l;
		}
		return rows.length == 0 ? null : model.getRowValue(table.convertRowIndexToModel(rows[0]));
	}

	// ------------------------------------------------------------------------------------------
	// Baum
	// ------------------------------------------------------------------------------------------

	private JComponent tree(Element e, final Scope scope, List<Binding> out) {
		final JTree tree = new JTree(new javax.swing.tree.DefaultTreeModel(null));
		controls.add(tree);
		// The root node is hidden unless root="true".
		tree.setRootVisible("true".equals(attr(e, "root")));
		tree.setShowsRootHandles(true);
		final boolean multi = "true".equals(attr(e, "multi"));
		tree.getSelectionModel().setSelectionMode(multi ? javax.swing.tree.TreeSelectionModel.DISCONTIGUOUS_TREE_SELECTION
				: javax.swing.tree.TreeSelectionModel.SINGLE_TREE_SELECTION);
		Object renderer = renderer(e);
		if (renderer instanceof TreeCellRenderer)
			tree.setCellRenderer((TreeCellRenderer) renderer);
		final String name = attr(e, "name");
		final String modelExpr = attr(e, "model");
		final String value = attr(e, "value");
		final String action = attr(e, "action");
		final String dblclick = attr(e, "dblclick");
		final String selectionModel = attr(e, "selectionModel");
		final String cellRenderer = attr(e, "cellRenderer");
		final JScrollPane sp = new JScrollPane(tree);
		tree.addTreeSelectionListener(ev -> {
			if (updating)
				return;
			// Multi mode writes the TreePath array; single mode writes the last node of the path,
			// not the path itself.
			Object sel = multi ? tree.getSelectionPaths() : tree.getSelectionPath() == null ? null : tree.getSelectionPath().getLastPathComponent();
			if (value != null)
				B2XmlExpression.set(value, scope, sel);
			fire(action, tree, sel);
		});
		if (dblclick != null) {
			tree.addMouseListener(new MouseAdapter() {
				@Override
				public void mouseClicked(MouseEvent ev) {
					if (ev.getClickCount() == 2 && tree.getSelectionPath() != null)
						fire(actionCode(dblclick, scope), tree, tree.getSelectionPath().getLastPathComponent());
				}
			});
		}
		out.add(new Binding() {
			public void refresh() {
				Object m = B2XmlExpression.get(modelExpr, scope);
				// When the context's cache entry for this name no longer points at this scroll
				// pane, the binding puts it back and reloads the model even if it is the same
				// instance.
				boolean rebuild = name != null && context.cache.get(name) != sp;
				if (rebuild)
					context.cache.put(name, sp);
				// Auswahlmodell und Renderer des Kontexts (selectionModel=, cellRenderer=)
				Object sm = selectionModel == null ? null : B2XmlExpression.get(selectionModel, scope);
				// An external selection model takes over the current selection mode before it is
				// installed.
				if (sm instanceof javax.swing.tree.TreeSelectionModel && sm != tree.getSelectionModel()) {
					((javax.swing.tree.TreeSelectionModel) sm).setSelectionMode(tree.getSelectionModel().getSelectionMode());
					tree.setSelectionModel((javax.swing.tree.TreeSelectionModel) sm);
				}
				Object cr = cellRenderer == null ? null : B2XmlExpression.get(cellRenderer, scope);
				if (cr instanceof TreeCellRenderer && cr != tree.getCellRenderer())
					tree.setCellRenderer((TreeCellRenderer) cr);
				if (m instanceof TreeModel && (m != tree.getModel() || rebuild)) {
					// Setting null first makes a rebuild of the same model instance take effect.
					// The loop reads getRowCount each time, so rows made visible by expanding are
					// expanded as well.
					tree.setModel(null);
					tree.setModel((TreeModel) m);
					for (int i = 0; i < tree.getRowCount(); i++)
						tree.expandRow(i);
				}
				if (value != null) {
					Object sel = B2XmlExpression.get(value, scope);
					// Only TreePath or TreePath[] values are applied and null clears the
					// selection; other values leave it as it is.
					if (sel instanceof TreePath[])
						tree.setSelectionPaths((TreePath[]) sel);
					else if (sel instanceof TreePath)
						tree.setSelectionPath((TreePath) sel);
					else if (sel == null)
						tree.clearSelection();
				}
			}
		});
		// width is in characters of 8 pixels (default 30 gives 240) and rows are 18 pixels each
		// (default 15 gives 270).
		sp.setPreferredSize(new Dimension(intAttr(e, "width", 30) * 8, intAttr(e, "rows", 15) * 18));
		return sp;
	}

	// ------------------------------------------------------------------------------------------
	// Schaltflaeche, Reiter
	// ------------------------------------------------------------------------------------------

	private JComponent button(Element e, final Scope scope, List<Binding> out) {
		final JButton button = new JButton(attr(e, "text") == null ? "" : e.getAttribute("text"));
		controls.add(button);
		LookAndFeel laf = LookAndFeel.getInstance();
		if (laf instanceof BtfLookAndFeel)
			((BtfLookAndFeel) laf).standard(button);
		final String action = attr(e, "action");
		final String icon = attr(e, "icon");
		if (attr(e, "mnemonic") != null && !e.getAttribute("mnemonic").isEmpty())
			button.setMnemonic(e.getAttribute("mnemonic").charAt(0));
		// The action code is resolved when clicked, so an expression gives the action valid at
		// that moment; fire itself drops clicks made during refresh.
		button.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ev) {
				fire(actionCode(action, scope), button, actionObject(scope));
			}
		});
		if (icon != null) {
			out.add(new Binding() {
				public void refresh() {
					Object v = B2XmlExpression.get(icon, scope);
					button.setIcon(v instanceof Icon ? (Icon) v : null);
				}
			});
		}
		// Only the first default button is kept, and getDefaultButton exposes it.
		if ("true".equals(attr(e, "default")) && defaultButton == null)
			defaultButton = button;
		return button;
	}

	private JComponent tabs(Element e, final Scope scope, List<Binding> out) {
		final JTabbedPane pane = new JTabbedPane();
		LookAndFeel laf = LookAndFeel.getInstance();
		if (laf instanceof BtfLookAndFeel)
			((BtfLookAndFeel) laf).standard(pane);
		final String value = attr(e, "value");
		final String action = attr(e, "action");
		final List<String> names = new ArrayList<String>();
		final Map<String, JComponent> pages = new LinkedHashMap<String, JComponent>();
		final Map<String, String> titles = new HashMap<String, String>();
		final Map<String, String> visibles = new HashMap<String, String>();
		for (Element t : children(e)) {
			if (!t.getTagName().equals("tab"))
				continue;
			// An unnamed tab is called "tab" plus the number of tabs before it; the third unnamed
			// tab becomes "tab2", which also serves as its default title.
			String n = attr(t, "name") == null ? "tab" + pages.size() : t.getAttribute("name");
			JPanel p = new JPanel(new GridBagLayout());
			p.setOpaque(false);
			p.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));
			// Each page is its own form whose bindings join the outer list; the filler below
			// pushes the content up.
			int y = buildForm(p, t, scope, out, 0);
			GridBagConstraints gc = new GridBagConstraints();
			gc.gridy = y;
			gc.weighty = 1;
			p.add(new JLabel(), gc);
			pages.put(n, p);
			titles.put(n, attr(t, "title") == null ? n : t.getAttribute("title"));
			if (attr(t, "visible") != null)
				visibles.put(n, t.getAttribute("visible"));
		}
		pane.addChangeListener(ev -> {
			if (updating || pane.getSelectedIndex() < 0)
				return;
			// names maps the visible tab index to its name; the name is written and also passed as
			// the action object.
			String n = names.get(pane.getSelectedIndex());
			if (value != null)
				B2XmlExpression.set(value, scope, n);
			fire(action, pane, n);
		});
		// Inserted at the front, so the shown tabs are settled before the bindings of their pages
		// in the same list run.
		out.add(0, new Binding() {
			public void refresh() {
				List<String> shown = new ArrayList<String>();
				for (String n : pages.keySet())
					if (!visibles.containsKey(n) || B2XmlExpression.isTrue(B2XmlExpression.get(visibles.get(n), scope)))
						shown.add(n);
				// Tabs are rebuilt only when the set of visible names changes; the change events
				// raised by removeAll and addTab arrive while updating and are ignored. Hidden
				// pages keep their components and bindings.
				if (!shown.equals(names)) {
					names.clear();
					names.addAll(shown);
					pane.removeAll();
					for (String n : shown)
						pane.addTab(titles.get(n), pages.get(n));
				}
				if (value != null) {
					Object sel = B2XmlExpression.get(value, scope);
					// Selects the tab whose name equals the text of the value; an unknown name
					// leaves the current tab selected.
					int i = sel == null ? -1 : names.indexOf(B2XmlExpression.text(sel));
					if (i >= 0)
						pane.setSelectedIndex(i);
				}
			}
		});
		return pane;
	}

	// ------------------------------------------------------------------------------------------
	// Veraenderliche Abschnitte: include (value), repeat (count), foreach (list)
	// ------------------------------------------------------------------------------------------

	private JComponent section(final Element e, final Scope scope, List<Binding> out) {
		final JPanel panel = new JPanel(new GridBagLayout());
		panel.setOpaque(false);
		final List<Binding> inner = new ArrayList<Binding>();
		// Starts as a fresh object, so the first refresh always builds, even for an include whose
		// value is null.
		final Object[] key = { new Object() };
		final String tag = e.getTagName();
		out.add(new Binding() {
			public void refresh() {
				Object newKey;
				List<Object> rows = null;
				String file = null;
				int count = 0;
				if (tag.equals("include")) {
					// The key is the file name for include, the count for repeat (0 unless the
					// value is a Number) and the item list for foreach.
					Object f = B2XmlExpression.get(attr(e, "value"), scope);
					file = f == null ? null : f.toString();
					newKey = file;
				} else if (tag.equals("repeat")) {
					Object c = B2XmlExpression.get(attr(e, "count"), scope);
					count = c instanceof Number ? ((Number) c).intValue() : 0;
					newKey = Integer.valueOf(count);
				} else {
					rows = items(B2XmlExpression.get(attr(e, "list"), scope));
					newKey = rows;
				}
				// foreach compares rows by identity through sameRows; the other kinds compare
				// their key with equals.
				if (rows != null ? !sameRows(rows, key[0]) : !Objects.equals(newKey, key[0])) {
					key[0] = newKey;
					panel.removeAll();
					inner.clear();
					int y = 0;
					if (tag.equals("include")) {
						if (file != null && !file.isEmpty())
							y = buildForm(panel, load(file).getDocumentElement(), scope, inner, y);
					} else if (tag.equals("repeat")) {
						// Builds the children count times, stacked, each with its own index scope;
						// with count 3 and two child rows this gives six rows.
						for (int i = 0; i < count; i++)
							y = buildForm(panel, e, scope.withIndex(Integer.valueOf(i)), inner, y);
					} else {
						// One copy of the children per item, each with the item as row scope.
						for (Object row : rows)
							y = buildForm(panel, e, scope.withRow(row), inner, y);
					}
					// Revalidates so that the new children get laid out.
					panel.revalidate();
				}
				// The inner bindings run on every refresh, whether or not a rebuild took place,
				// and over a copy.
				for (Binding b : new ArrayList<Binding>(inner))
					b.refresh();
			}
		});
		return panel;
	}

	/**
	 * Die Zeilen eines foreach sind dieselben Objekte wie beim letzten Aufbau (equals vergleicht bei
	 * Pojos oft nur den Schluessel: ein Klon mit demselben Schluessel ist eine neue Zeile).
	 */
	private static boolean sameRows(List<Object> rows, Object old) {
		// Lists [a, b] and [a, b2] differ even when b2.equals(b), so such a clone causes a
		// rebuild.
		if (!(old instanceof List) || ((List<?>) old).size() != rows.size())
			return false;
		for (int i = 0; i < rows.size(); i++)
			if (((List<?>) old).get(i) != rows.get(i))
				return false;
		return true;
	}
}
