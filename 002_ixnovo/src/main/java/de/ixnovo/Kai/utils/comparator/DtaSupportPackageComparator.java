/*
 * Orders support packages newest first by date and time, then by file name ascending; one instance
 * is created lazily and shared.
 */
package de.ixnovo.Kai.utils.comparator;

import de.ixnovo.Kai.data.DtaSupportPackage;

import java.util.Comparator;

/**
 * Sortiert Wartungspakete nach Erstellung, das neueste zuerst, dann nach Dateiname.
 */
public class DtaSupportPackageComparator implements Comparator<DtaSupportPackage> {

	private static DtaSupportPackageComparator instance;

	private DtaSupportPackageComparator() {
	}

	public static synchronized DtaSupportPackageComparator getInstance() {
		if (instance == null)
			instance = new DtaSupportPackageComparator();
		return instance;
	}

	@Override
	public int compare(DtaSupportPackage o1, DtaSupportPackage o2) {
		// o2 stands on the left, which reverses the order, so later date+time texts sort first;
		// the date comes first in the joined text, so with date texts of equal length the time
		// only matters when dates match.
		int result = (o2.datum.toCompareString() + o2.uhrzeit.toCompareString()).compareTo(o1.datum.toCompareString() + o1.uhrzeit.toCompareString());
		if (result == 0)
			result = o1.dateiname.toCompareString().compareTo(o2.dateiname.toCompareString());
		return result;
	}
}
