package de.ixnovo.Kai.client.etiketten;

import java.util.ArrayList;
import java.util.List;

/**
 * Eine Zeile der Etikettenliste: ein Etikettentyp oder ein Etikettenlayout. Typen tragen ihre
 * aufgeklappten Layouts als Kinder.
 */
public abstract class AbstractEtiValue<T> {

	private final T value;
	/**
	 * getChildren returns this live list, so callers that add to it change the row itself.
	 */
	private List<AbstractEtiValue<?>> children = new ArrayList<AbstractEtiValue<?>>();

	protected AbstractEtiValue(T value) {
		this.value = value;
	}

	public T getValue() {
		return value;
	}

	/** Schluessel des Etikettentyps, zu dem die Zeile gehoert. */
	public abstract String getKey();

	/** Buchungskreis der Zeile. */
	public abstract String getHaushalt();

	/** Sortierschluessel innerhalb des Etikettentyps (Typ vor seinen Layouts). */
	abstract String getSortKey();

	public List<AbstractEtiValue<?>> getChildren() {
		return children;
	}

	public void addChild(AbstractEtiValue<?> child) {
		children.add(child);
	}

	/**
	 * Replaces the list instead of clearing it, so a list fetched earlier through getChildren
	 * keeps its old entries.
	 */
	public void initChildren() {
		children = new ArrayList<AbstractEtiValue<?>>();
	}
}
