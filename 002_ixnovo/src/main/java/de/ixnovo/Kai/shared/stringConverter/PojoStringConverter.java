/*
 * Turns any POJO into a text key built from the fields its DB annotations mark as primary or
 * secondary key. The constructor resolves one getter per key field by reflection, and getKey calls
 * them in annotation order and joins their values. The key is not shown to the user.
 */
package de.ixnovo.Kai.shared.stringConverter;

import de.ixnovo.spring.AnnotationHelper;
import de.ixnovo.spring.server.DBFieldInfo;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class PojoStringConverter<T> implements IStringConverter<T>
{
	private Class<T> clazz;
	private List<Method> techKeymethodsList = new ArrayList<Method>();

	public PojoStringConverter(Class<T> clazz)
	{
		super();

		this.clazz = clazz;

		// alle Methoden, die dem techKey dienen, sammeln
		DBFieldInfo[] dbInfo = AnnotationHelper.getDBAnnotations(clazz);
		for(DBFieldInfo dbFieldInfo : dbInfo)
		{
			// Only key fields are collected; a class without any gets an empty method list and
			// therefore empty keys.
			if(dbFieldInfo.isPKey() || dbFieldInfo.isSKey())
			{
				String		name = dbFieldInfo.getPojoFieldName();
				String		methodName;
				
				// A field "nummer" is looked up as getNummer, then as isNummer; if neither public
				// method exists the constructor throws a RuntimeException.
				methodName = "get" + name.substring(0, 1).toUpperCase() + name.substring(1);
				try {
					try {
						techKeymethodsList.add(clazz.getMethod(methodName));
					} catch(NoSuchMethodException nsme) {
						methodName = "is" + name.substring(0, 1).toUpperCase() + name.substring(1);
						techKeymethodsList.add(clazz.getMethod(methodName));
					}
				} catch(Exception e) {
					throw new RuntimeException("PojoStringConverter(): " + e.getMessage(), e);
				}
			}
		}
	}

	@Override
	public Class<T> getClassFor() 
	{
		return clazz;
	}

	@Override
	public String getKey(T value)
	{
		String result = "";
		StringBuffer sb = new StringBuffer();
		for(Method method : techKeymethodsList)
		{
			Object key = null;
			try {
				key = method.invoke(value);
			} catch(Exception e)
			{
				throw new RuntimeException("PojoStringConverter.getTechKey()", e);
			}
			
			// Null values appear as "<null>", and each value is followed by a dash.
			String strKey = "<null>";
			if(key != null) strKey = key.toString();
			sb.append(strKey).append("-");
		}
		if(sb.length()>0)
		{
			// The final dash becomes a space, so values "A" and 7 give "A-7 " with a trailing
			// space; with no key methods the result is "".
			sb.setCharAt(sb.length()-1, ' ');
			result = sb.toString();
		}
		return result;
	}

	@Override
	public String getText(T value) {
		return getTechKey(value);
	}

	@Override
	public boolean isKeyVisible() {
		return false;
	}
}
