package de.ixnovo.DataItems;

import de.ixnovo.Basics.B2ByteBuffer;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Gruppe von Datenfeldern (Satz). Die Felder stehen unter ihrem Feldnamen in der Reihenfolge, in
 * der sie registriert wurden; in dieser Reihenfolge werden sie geschrieben, gelesen und in die
 * SQL-Teile übernommen. Untergruppen werden dabei aufgelöst.
 */
public abstract class B2DataGroupItem extends B2DataItem {

	private static final long serialVersionUID = 1L;

	/**
	 * Insertion order is the registration order, which fixes the order for the buffer, SQL columns
	 * and statement parameters.
	 */
	private LinkedHashMap<String, B2DataItem> items = new LinkedHashMap<>();

	/**
	 * Zugriff auf die registrierten Felder; Unterklassen können hier Felder nachmelden.
	 */
	protected Map<String, B2DataItem> items() {
		// The live map, not a copy; fieldNames() likewise returns its live key set.
		return items;
	}

	// --- Registrieren ------------------------------------------------------------------

	/**
	 * Registriert das Feld unter dem Namen; der Name wird Feldname und, solange das Feld noch
	 * keinen hat, auch DB-Spaltenname.
	 */
	public <T extends B2DataItem> T registerItem(String name, T item) {
		registerItem(item, true, name);
		return item;
	}

	/**
	 * Registriert das Feld unter seinem Feldnamen.
	 */
	public B2DataItem registerItem(B2DataItem item) {
		return registerItem(item, false, item.getFieldName());
	}

	/**
	 * Registriert das Feld unter dem Namen; mit dbField wird der Name zum DB-Spaltennamen, sofern
	 * das Feld noch keinen hat.
	 */
	public B2DataItem registerItem(B2DataItem item, boolean dbField, String name) {
		if (item == null)
			throw new IllegalArgumentException("Feld " + name + " ist null.");
		if (name == null)
			throw new IllegalArgumentException("Feld ohne Namen.");
		// The name is set on the item before any map check, even when the map entry does not
		// change.
		item.setFieldName(name);
		if (dbField && item instanceof B2DataElementItem)
			((B2DataElementItem) item).defaultDbFieldName(name);
		Map<String, B2DataItem> map = items();
		String oldName = null;
		// Looks for the same item object under another name.
		for (Map.Entry<String, B2DataItem> e : map.entrySet())
			if (e.getValue() == item && !e.getKey().equals(name))
				oldName = e.getKey();
		// Renaming keeps the item's position; if the new name is taken, the put below replaces
		// that entry in place.
		if (oldName != null && !map.containsKey(name)) {
			// schon unter anderem Namen registriert: an gleicher Stelle umbenennen
			LinkedHashMap<String, B2DataItem> renamed = new LinkedHashMap<>();
			for (Map.Entry<String, B2DataItem> e : map.entrySet())
				renamed.put(e.getKey().equals(oldName) ? name : e.getKey(), e.getValue());
			// Refilled rather than replaced, so the map object from items() stays the one in use.
			map.clear();
			map.putAll(renamed);
		} else {
			map.put(name, item);
		}
		return item;
	}

	public void deRegister(String name) {
		items().remove(name);
	}

	// --- Zugriff --------------------------------------------------------------------

	public B2DataItem getItemByFieldName(String name) {
		// A null name gives null without a map lookup.
		return name == null ? null : items().get(name);
	}

	public List<B2DataItem> getFields() {
		return new ArrayList<>(items().values());
	}

	public Set<String> fieldNames() {
		return items().keySet();
	}

	public Iterator<String> fieldNameIterator() {
		return items().keySet().iterator();
	}

	/**
	 * Sucht ein elementares Feld über alle Untergruppen.
	 */
	public B2DataElementItem deepSearchItemByName(String name) {
		return deepSearchItemByName(name, false);
	}

	public B2DataElementItem deepSearchItemByName(String name, boolean ignoreCase) {
		for (B2DataItem item : items().values()) {
			if (item instanceof B2DataElementItem) {
				// A null name fails here; the search is depth-first in registration order and the
				// first match wins.
				if (ignoreCase ? name.equalsIgnoreCase(item.getFieldName()) : name.equals(item.getFieldName()))
					return (B2DataElementItem) item;
			} else if (item instanceof B2DataGroupItem) {
				B2DataElementItem found = ((B2DataGroupItem) item).deepSearchItemByName(name, ignoreCase);
				if (found != null)
					return found;
			}
		}
		return null;
	}

	/**
	 * Alle elementaren Felder mit DB-Spalte, Untergruppen aufgelöst.
	 */
	List<B2DataElementItem> getDbItems() {
		List<B2DataElementItem> result = new ArrayList<>();
		for (B2DataItem item : items().values()) {
			// Subgroups are always descended into; element items without a DB name are left out.
			if (item instanceof B2DataGroupItem)
				result.addAll(((B2DataGroupItem) item).getDbItems());
			else if (item instanceof B2DataElementItem && ((B2DataElementItem) item).getDbFieldName() != null)
				result.add((B2DataElementItem) item);
		}
		return result;
	}

	// --- SQL --------------------------------------------------------------------------

	/**
	 * "(spalte1, spalte2) values(?, ?)" für ein insert; die Werte setzt AbstractSql aus der Gruppe.
	 */
	public StringBuffer getInsertString() {
		StringBuffer columns = new StringBuffer("(");
		StringBuffer values = new StringBuffer(" values(");
		boolean first = true;
		// Same order as setInParm and setContent, so columns and parameters line up; an empty
		// group yields "() values()".
		for (B2DataElementItem item : getDbItems()) {
			if (!first) {
				columns.append(", ");
				values.append(", ");
			}
			columns.append(item.getDbFieldName());
			values.append("?");
			first = false;
		}
		return columns.append(")").append(values).append(")");
	}

	/**
	 * "spalte1, spalte2 " für ein select.
	 */
	public String getSelectString() {
		StringBuilder sb = new StringBuilder();
		for (B2DataElementItem item : getDbItems()) {
			if (sb.length() > 0)
				sb.append(", ");
			sb.append(item.getDbFieldName());
		}
		// Trailing blank so "from" can follow directly.
		return sb.append(" ").toString();
	}

	/**
	 * "spalte1=? and spalte2=?" für eine where-Klausel über alle DB-Felder der Gruppe.
	 */
	public String getWhereString() {
		StringBuilder sb = new StringBuilder();
		for (B2DataElementItem item : getDbItems()) {
			if (sb.length() > 0)
				sb.append(" and ");
			sb.append(item.getDbFieldName()).append("=?");
		}
		return sb.toString();
	}

	/**
	 * "spalte1=?, spalte2=?" für ein update.
	 */
	public String getUpdateString() {
		StringBuilder sb = new StringBuilder();
		for (B2DataElementItem item : getDbItems()) {
			if (sb.length() > 0)
				sb.append(", ");
			sb.append(item.getDbFieldName()).append("=?");
		}
		return sb.toString();
	}

	/**
	 * Füllt die DB-Felder aus der aktuellen Zeile des ResultSets (Spalten über den DB-Namen).
	 */
	public void setContent(ResultSet rs) throws SQLException {
		for (B2DataElementItem item : getDbItems())
			item.setDbValue(rs, item.getDbFieldName());
	}

	/**
	 * Setzt die Werte der DB-Felder ab Parameter index in das Statement und liefert den nächsten
	 * freien Index.
	 */
	public int setInParm(PreparedStatement ps, int index) throws SQLException {
		// Parameters are consecutive; with three DB fields starting at 1 it returns 4, ready for
		// the next group.
		for (B2DataElementItem item : getDbItems())
			item.setInParm(ps, index++);
		return index;
	}

	// --- Nachrichtenpuffer ------------------------------------------------------------

	@Override
	public void schreibDich(B2ByteBuffer buf) {
		// The count covers only this level; subgroups write their own count.
		B2DataIO.writeInt(buf, items().size());
		for (B2DataItem item : items().values())
			item.schreibDich(buf);
	}

	@Override
	public void liesDich(B2ByteBuffer buf) {
		int n = B2DataIO.readInt(buf);
		// Checked before any field is read, so a mismatch leaves the content unchanged.
		if (n != items().size())
			throw new IllegalStateException(getClass().getSimpleName() + (getFieldName() != null ? " " + getFieldName() : "")
					+ ": Nachricht enthält " + n + " Felder, erwartet " + items().size() + ".");
		for (B2DataItem item : items().values())
			item.liesDich(buf);
	}

	// --- Inhalt ---------------------------------------------------------------------

	/**
	 * Übernimmt den Inhalt Feld für Feld in der Reihenfolge der elementaren Felder (Untergruppen
	 * aufgelöst), wie bei einer Satzkopie: Gruppen verschiedener Klassen werden so von vorne
	 * gefüllt, überzählige Felder des Ziels behalten ihren Inhalt.
	 */
	@Override
	public void copyFrom(B2DataItem other) {
		if (other == null)
			return;
		if (!(other instanceof B2DataGroupItem))
			throw new IllegalArgumentException("Feld " + other.getFieldName() + " kann nicht in Gruppe " + getClass().getSimpleName() + " kopiert werden.");
		// Pairs leaves by position, not by name: with 5 source and 3 target leaves only the first
		// 3 are copied.
		List<B2DataElementItem> source = ((B2DataGroupItem) other).getLeafItems();
		List<B2DataElementItem> target = getLeafItems();
		for (int i = 0; i < source.size() && i < target.size(); i++)
			target.get(i).copyFrom(source.get(i));
	}

	/**
	 * Alle elementaren Felder, Untergruppen aufgelöst.
	 */
	List<B2DataElementItem> getLeafItems() {
		List<B2DataElementItem> result = new ArrayList<>();
		for (B2DataItem item : items().values()) {
			if (item instanceof B2DataGroupItem)
				result.addAll(((B2DataGroupItem) item).getLeafItems());
			else if (item instanceof B2DataElementItem)
				result.add((B2DataElementItem) item);
		}
		return result;
	}

	@Override
	public boolean isContentEmpty() {
		for (B2DataItem item : items().values())
			if (!item.isContentEmpty())
				return false;
		return true;
	}

	@Override
	public boolean isContentEqual(B2DataItem other) {
		if (!(other instanceof B2DataGroupItem))
			return false;
		List<B2DataElementItem> a = getLeafItems();
		List<B2DataElementItem> b = ((B2DataGroupItem) other).getLeafItems();
		// Compares leaves by position only; field names play no part.
		if (a.size() != b.size())
			return false;
		for (int i = 0; i < a.size(); i++)
			if (!a.get(i).isContentEqual(b.get(i)))
				return false;
		return true;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		// External forms joined without separator.
		for (B2DataItem item : items().values())
			sb.append(item.toString());
		return sb.toString();
	}

	/**
	 * Tiefe Kopie: alle Felder werden geklont, und Instanzvariablen der Unterklasse, die auf
	 * Felder zeigen (auch Felder in Arrays), zeigen danach auf die Klone.
	 */
	@Override
	public Object clone() {
		// The shallow clone would share the map with the original, so it gets a new one.
		B2DataGroupItem copy = (B2DataGroupItem) super.clone();
		// Identity, not equals, so an item referenced both in the map and by a field is cloned
		// once and stays shared in the copy.
		IdentityHashMap<Object, Object> clones = new IdentityHashMap<>();
		copy.items = new LinkedHashMap<>();
		for (Map.Entry<String, B2DataItem> e : items().entrySet()) {
			B2DataItem c = (B2DataItem) e.getValue().clone();
			clones.put(e.getValue(), c);
			copy.items.put(e.getKey(), c);
		}
		try {
			// Only subclass fields; the items map of this class was handled above.
			for (Class<?> cl = getClass(); cl != B2DataGroupItem.class; cl = cl.getSuperclass()) {
				for (Field f : cl.getDeclaredFields()) {
					if (Modifier.isStatic(f.getModifiers()))
						continue;
					if (B2DataItem.class.isAssignableFrom(f.getType())) {
						f.setAccessible(true);
						Object o = f.get(this);
						if (o != null) {
							Object c = clones.get(o);
							// A field pointing to an item outside the map gets its own clone.
							if (c == null) {
								c = ((B2DataItem) o).clone();
								clones.put(o, c);
							}
							f.set(copy, c);
						}
					} else if (f.getType().isArray() && B2DataItem.class.isAssignableFrom(f.getType().getComponentType())) {
						f.setAccessible(true);
						Object a = f.get(this);
						if (a != null) {
							int n = Array.getLength(a);
							// A new array, so the copy does not share the array with the original.
							Object ca = Array.newInstance(f.getType().getComponentType(), n);
							for (int i = 0; i < n; i++) {
								Object o = Array.get(a, i);
								if (o != null) {
									Object c = clones.get(o);
									if (c == null) {
										c = ((B2DataItem) o).clone();
										clones.put(o, c);
									}
									Array.set(ca, i, c);
								}
							}
							f.set(copy, ca);
						}
					}
				}
			}
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
		return copy;
	}
}
