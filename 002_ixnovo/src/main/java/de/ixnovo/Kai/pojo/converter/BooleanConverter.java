/*
 * Maps a flag column to Boolean: trimmed "X" in any case reads as true, other text as false, and
 * null stays null.
 */
package de.ixnovo.Kai.pojo.converter;

import de.ixnovo.Annotations.DBDataConverter;

public class BooleanConverter extends DBDataConverter {

	@Override
	public Object convert2Java(Object jdbcObject) {
		return jdbcObject==null?null:
			new Boolean(jdbcObject.toString().trim().equalsIgnoreCase("X"));
	}

	@Override
	public Object convert2Jdbc(Object object) {
		// Null and non-Boolean input also write an empty string.
		return (object instanceof Boolean) ? ((Boolean)object?"X":"") : "";
	}

}
