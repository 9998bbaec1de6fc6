package de.ixnovo.Kai.client.etiketten;

import java.util.Comparator;

/**
 * Ordnet die Etikettenliste: je Etikettentyp zuerst der Typ, dann seine Layouts.
 */
public class EtiValueComparator implements Comparator<AbstractEtiValue<?>> {

	@Override
	public int compare(AbstractEtiValue<?> o1, AbstractEtiValue<?> o2) {
		// Plain String order: the type part decides first, then the Buchungskreis, then type
		// before layout.
		return o1.getSortKey().compareTo(o2.getSortKey());
	}
}
