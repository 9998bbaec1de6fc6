/*
 * Arranges the B2CustElement children of a panel on a grid, with column widths in units of CW
 * pixels and row heights in units of RH pixels. preferredLayoutSize and layoutContainer both group
 * the visible elements by cell first. They then compute column widths, widened by nested
 * containers, and row heights, raised to the tallest element in a one-row cell, and finally either
 * sum the sizes or place the elements. Elements that share a cell overlap, unless one of them is
 * glued; then all of them stand side by side at their preferred widths.
 */
package de.ixnovo.ScreenItems2.DefaultElements;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Rasterlayout der Panels: Spaltenbreiten in Zeicheneinheiten (8 Pixel), Zeilenhoehen in
 * Einheiten von 3 Pixeln; eine Zeile waechst mit ihrem hoechsten einzeiligen Element, Spalten mit
 * den Panels darin. Elemente, die an ein anderes geklebt sind (glueTo), stehen in ihrer Zelle
 * nebeneinander.
 */
class B2CustGridLayout implements LayoutManager {

	/**
	 * Example: a column of 10 units is 80 pixels wide, and a row of 10 units is 30 pixels high.
	 */
	static final int CW = 8;
	static final int RH = 3;

	private final int[] rows;
	private final int[] cols;
	/**
	 * Number of rows used for the height. It can differ from rows.length, and rows beyond the
	 * table reuse the last height.
	 */
	private int rowCount;

	B2CustGridLayout(int[] rows, int[] cols) {
		// A null or empty table becomes a single unit, so colUnits and rowUnits always have a last
		// entry to repeat.
		this.rows = rows == null || rows.length == 0 ? new int[] { 1 } : rows;
		this.cols = cols == null || cols.length == 0 ? new int[] { 1 } : cols;
		this.rowCount = this.rows.length;
	}

	void setRowCount(int rowCount) {
		this.rowCount = rowCount;
	}

	public void addLayoutComponent(String name, Component comp) {
	}

	public void removeLayoutComponent(Component comp) {
	}

	private int colUnits(int i) {
		// Columns beyond the table repeat the last width; for example, with cols {10, 20}, column
		// 5 is 20 units, or 160 pixels.
		return i < cols.length ? cols[i] : cols[cols.length - 1];
	}

	private int rowUnits(int i) {
		return i < rows.length ? rows[i] : rows[rows.length - 1];
	}

	/** Zellen: alle Elemente einer Zelle in Reihenfolge. */
	private Map<String, List<B2CustElement>> cells(Container parent) {
		// Keys are "x,y". The insertion order follows the component order, so cell.get(0) is the
		// first added element of a cell, and its position and span stand for the whole cell.
		Map<String, List<B2CustElement>> cells = new LinkedHashMap<String, List<B2CustElement>>();
		for (Component c : parent.getComponents()) {
			if (c instanceof B2CustElement && c.isVisible()) {
				B2CustElement e = (B2CustElement) c;
				String key = e.gridX + "," + e.gridY;
				List<B2CustElement> l = cells.get(key);
				if (l == null)
					cells.put(key, l = new ArrayList<B2CustElement>());
				l.add(e);
			}
		}
		return cells;
	}

	private int[] colWidths(Container parent) {
		// Invisible elements count here too, so a hidden item still reserves its columns, although
		// cells() skips it.
		int n = cols.length;
		for (Component c : parent.getComponents())
			if (c instanceof B2CustElement)
				n = Math.max(n, ((B2CustElement) c).gridX + ((B2CustElement) c).gridW);
		int[] w = new int[n];
		for (int i = 0; i < n; i++)
			w[i] = colUnits(i) * CW;
		// Spalten wachsen mit den Panels darin (Zeilen rollbarer Panels): die letzte belegte Spalte
		for (Component c : parent.getComponents()) {
			if (c instanceof B2CustContainer && c.isVisible()) {
				B2CustElement e = (B2CustElement) c;
				int cw = 0;
				for (int i = e.gridX; i < e.gridX + e.gridW; i++)
					cw += w[i];
				// The shortfall goes to the last spanned column. Example: a container over two
				// columns of 80 pixels that prefers 200 pixels adds 40 to its right column.
				w[e.gridX + e.gridW - 1] += Math.max(0, c.getPreferredSize().width - cw);
			}
		}
		return w;
	}

	private int[] rowHeights(Container parent, Map<String, List<B2CustElement>> cells) {
		int n = rowCount;
		for (Component c : parent.getComponents())
			if (c instanceof B2CustElement)
				n = Math.max(n, ((B2CustElement) c).gridY + ((B2CustElement) c).gridH);
		int[] h = new int[n];
		for (int i = 0; i < n; i++)
			h[i] = rowUnits(i) * RH;
		for (List<B2CustElement> cell : cells.values()) {
			B2CustElement first = cell.get(0);
			// Only cells whose first element spans one row raise that row, so elements spanning
			// several rows never stretch rows.
			if (first.gridH == 1) {
				int max = 0;
				for (B2CustElement e : cell)
					max = Math.max(max, e.getPreferredSize().height);
				h[first.gridY] = Math.max(h[first.gridY], max);
			}
		}
		return h;
	}

	public Dimension preferredLayoutSize(Container parent) {
		Map<String, List<B2CustElement>> cells = cells(parent);
		int[] w = colWidths(parent);
		int[] h = rowHeights(parent, cells);
		int width = 0, height = 0;
		for (int x : w)
			width += x;
		for (int y : h)
			height += y;
		// geklebte Elemente koennen breiter sein als ihre Zelle
		for (List<B2CustElement> cell : cells.values()) {
			// Example: a cell starting 100 pixels in, with elements 60 and 50 wide and the second
			// glued with gap 2, needs 100 + 60 + 50 + 16 = 226 pixels.
			if (cell.size() > 1) {
				B2CustElement first = cell.get(0);
				int x0 = 0;
				for (int i = 0; i < first.gridX; i++)
					x0 += w[i];
				int cw = 0;
				for (B2CustElement e : cell)
					cw += e.getPreferredSize().width + e.glueGap * CW;
				width = Math.max(width, x0 + cw);
			}
		}
		Insets in = parent.getInsets();
		return new Dimension(width + in.left + in.right, height + in.top + in.bottom);
	}

	public Dimension minimumLayoutSize(Container parent) {
		return preferredLayoutSize(parent);
	}

	public void layoutContainer(Container parent) {
		Map<String, List<B2CustElement>> cells = cells(parent);
		int[] w = colWidths(parent);
		int[] h = rowHeights(parent, cells);
		Insets in = parent.getInsets();
		for (List<B2CustElement> cell : cells.values()) {
			B2CustElement first = cell.get(0);
			int x0 = in.left, y0 = in.top, cw = 0, ch = 0;
			for (int i = 0; i < first.gridX; i++)
				x0 += w[i];
			for (int i = 0; i < first.gridY; i++)
				y0 += h[i];
			for (int i = first.gridX; i < first.gridX + first.gridW && i < w.length; i++)
				cw += w[i];
			for (int i = first.gridY; i < first.gridY + first.gridH && i < h.length; i++)
				ch += h[i];
			boolean anyGlued = false;
			for (B2CustElement e : cell)
				anyGlued |= e.glued;
			// Without glue, every element of the cell gets the whole cell area, so they overlap.
			if (!anyGlued) {
				for (B2CustElement e : cell)
					place(e, x0, y0, cw, ch);
			} else {
				int x = x0;
				for (B2CustElement e : cell) {
					x += e.glueGap * CW;
					int pw = e.getPreferredSize().width;
					// The last glued element takes the rest of the cell if that is wider than its
					// preferred width, so the run fills the cell; a run wider than the cell simply
					// overflows.
					if (e == cell.get(cell.size() - 1))
						pw = Math.max(pw, x0 + cw - x);
					place(e, x, y0, pw, ch);
					x += pw;
				}
			}
		}
	}

	private void place(B2CustElement e, int x, int y, int w, int h) {
		// Containers, tabbed panels and input areas fill the whole cell height. Other elements
		// keep their preferred height, at least 1 and at most the cell height, centred vertically;
		// for example, a cell of 30 with a preferred height of 20 gives a y offset of 5.
		if (e instanceof B2CustContainer || e instanceof B2CustTabbedPanel || e instanceof B2CustInputArea) {
			e.setBounds(x, y, w, h);
		} else {
			int ph = Math.min(h, Math.max(e.getPreferredSize().height, 1));
			e.setBounds(x, y + (h - ph) / 2, w, ph);
		}
	}
}
