/*
 * Converts between an ApplMode and its constant name as Excel cell text; blank cells give null and
 * unknown names throw IllegalArgumentException.
 */
package de.ixnovo.Kai.pojo.converter;

import de.ixnovo.Annotations.ExcelDataConverter;
import de.ixnovo.Kai.shared.enumeration.ApplMode;

/**
 * Anwendungsmodus (ApplMode) als Text seines Namens in der Excel-Zelle.
 */
public class ApplModeExcelConverter extends ExcelDataConverter {

	@Override
	public Object convert2Java(Object excelObject) {
		if (excelObject == null || excelObject.toString().trim().isEmpty()) {
			return null;
		}
		String s = excelObject.toString().trim();
		// Matching ignores case; only the surrounding blanks are trimmed.
		for (ApplMode mode : ApplMode.values()) {
			if (mode.name().equalsIgnoreCase(s)) {
				return mode;
			}
		}
		throw new IllegalArgumentException("Ungültiger Modus: " + s);
	}

	@Override
	public Object convert2Excel(Object javaObject) {
		// Writing uses the exact constant name, which the reader above accepts again.
		return javaObject == null ? null : ((ApplMode) javaObject).name();
	}

	@Override
	public Class<?> getJavaClass() {
		return ApplMode.class;
	}

	@Override
	public Class<?> getExcelClass() {
		return String.class;
	}

}
