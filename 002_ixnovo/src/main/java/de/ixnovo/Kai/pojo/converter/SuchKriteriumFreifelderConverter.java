/*
 * Stores a search-criteria list in one column as compressed XML and reads it back into an
 * ArrayList.
 */
package de.ixnovo.Kai.pojo.converter;

import de.ixnovo.Annotations.DBDataConverter;
import de.ixnovo.Basics.B2Utils;
import de.ixnovo.spring.PojoHelper;

import java.util.ArrayList;
import java.util.List;

public class SuchKriteriumFreifelderConverter extends DBDataConverter {

	@Override
	public Object convert2Java(Object jdbcObject) {
		// Null or blank column text reads as null, not as an empty list.
		if(jdbcObject==null || jdbcObject.toString().trim().isEmpty())
			return null;
		
		return PojoHelper.xml2Pojo(ArrayList.class, B2Utils.decompress(jdbcObject.toString()));
	}

	@Override
	public Object convert2Jdbc(Object object) {
		// Null and non-List values are returned unconverted.
		if(object == null || !(object instanceof List<?>))
			return object;

		return B2Utils.compress(PojoHelper.pojo2XML(object));
	}

}
