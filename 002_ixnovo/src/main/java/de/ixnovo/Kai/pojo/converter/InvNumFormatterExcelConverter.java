/*
 * Converts between the formatter name shown in an Excel cell and the formatter class name held in
 * Java, delegating both directions to InvNumFormatterFactory; null passes through.
 */
package de.ixnovo.Kai.pojo.converter;

import de.ixnovo.Annotations.ExcelDataConverter;
import de.ixnovo.Kai.formatter.InvNumFormatterFactory;

public class InvNumFormatterExcelConverter extends ExcelDataConverter {

	@Override
	public Object convert2Java(Object excelObject) {
		// A non-String cell value fails the cast with a ClassCastException.
		return excelObject == null ? null : 
			InvNumFormatterFactory.getFormatterClassName((String) excelObject);
	}

	@Override
	public Object convert2Excel(Object javaObject) {
		return javaObject == null ? null : 
			InvNumFormatterFactory.getFormatterName((String) javaObject);
	}
	
	@Override
	public Class<?> getJavaClass() {
		return String.class;
	}
	
	@Override
	public Class<?> getExcelClass() {
		return String.class;
	}
	
}
