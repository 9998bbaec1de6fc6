package de.ixnovo.Kai.freeItems;

import de.ixnovo.Kai.AnlBuProxy;

import java.math.BigDecimal;
import java.security.SecureRandom;
import java.util.Map;

/**
 * Statische Funktionen fuer Formeln
 *
 */
public class FormelFunctions {

	/**
	 * @return unsortierte Liste der Anlagen
	 */
	public static Map anlbu(Object[] oa) throws Exception {
		return AnlBuProxy.getInstance().getAnlCombo(oa,false);
	}

	/**
	 * @return sortierte Liste der Anlagen
	 */
	public static Map anlbusorted(Object[] oa) throws Exception {
		return AnlBuProxy.getInstance().getAnlCombo(oa,true);
	}

	public static String anllookup(Object[] oa) throws Exception {
		StringBuffer sb = new StringBuffer();
		// All arguments but the last are joined with a trailing ";" each. For example, (a,b,c)
		// gives "a;b;" with key "c". An empty array throws ArrayIndexOutOfBoundsException.
		for (int i=0;i<oa.length-1;i++) {
			sb.append(oa[i].toString()).append(";");
		}
		return AnlBuProxy.getInstance().getAnlLookup(sb.toString(),oa[oa.length-1].toString().trim());
	}

	public static String lookup(Object[] oa) throws Exception {
		String s[] = new String[oa.length];
		for (int i=0;i<oa.length;i++) {
			s[i] = oa[i].toString();
		}
		// Up to six keys are passed, and missing ones become null.
		String key1 = (s.length>=1) ? s[0] : null;
		String key2 = (s.length>=2) ? s[1] : null;
		String key3 = (s.length>=3) ? s[2] : null;
		String key4 = (s.length>=4) ? s[3] : null;
		String key5 = (s.length>=5) ? s[4] : null;
		// With more than six arguments, key6 stays null and the extras are dropped.
		String key6 = (s.length==6) ? s[5] : null;
		return LookupFunktions.getInstance().lookup(key1, key2, key3, key4, key5, key6);
	}

	public static Map tab(Object[] oa) throws Exception {
		int art = 0;
		int start = 0;
		// A leading BigDecimal is taken as art, truncated to int, and the key list starts after
		// it. Without one, art is 0. An empty array throws.
		if (oa[0] instanceof BigDecimal) {
			// optionaler numerischer erster Parameter
			art = ((BigDecimal)oa[0]).intValue();
			start =1;
		}
		String s[] = new String[oa.length-start];
		for (int i=start;i<oa.length;i++) {
			s[i-start] = oa[i].toString();
		}
		String key1 = (s.length>=1) ? s[0] : null;
		String key2 = (s.length>=2) ? s[1] : null;
		String key3 = (s.length>=3) ? s[2] : null;
		String key4 = (s.length>=4) ? s[3] : null;
		String key5 = (s.length>=5) ? s[4] : null;
		String key6 = (s.length==6) ? s[5] : null;
		return LookupFunktions.getInstance().tab(art, key1, key2, key3, key4, key5, key6);
	}

	
	public static String bez(Object[] oa) throws Exception {
		if (oa.length!=1) throw new Exception("Falsche Anzahl von Parametern.");
		// The cast throws ClassCastException when the argument is not a String.
		return LookupFunktions.getInstance().bez((String)oa[0]);
	}
	
	/**
	 * @param oa 1 bis 3 keys
	 */
	@SuppressWarnings("unchecked")
	public static Map<String,String> invgut(Object[] oa) throws Exception {
		if (oa.length<1 || oa.length>3) throw new Exception("Falsche Anzahl von Parametern.");
		// Missing keys are passed as "" rather than null. lookup does the opposite.
		if (oa.length==1)
			return LookupFunktions.getInstance().invgut((String)oa[0],"","");
		else if (oa.length==2)
			return LookupFunktions.getInstance().invgut((String)oa[0],(String)oa[1],"");
		else
			return LookupFunktions.getInstance().invgut((String)oa[0],(String)oa[1],(String)oa[2]);
	}

	public static String translate(Object[] oa) {
		return AnlBuProxy.getInstance().getTranslatedValue(oa);
	}
	
	/**
	 * @param oa (nkonto,ansatzdatum [dd.MM.yyyy])
	 */
	public static BigDecimal bewegsum(Object[] oa) throws Exception {
		if (oa.length!=2) throw new Exception("Falsche Anzahl von Parametern.");
		return LookupFunktions.getInstance().bewegSum((String)oa[0],(String)oa[1]);
	}

	/**
	 * @param oa 1 bis 2 Parameter
	 */
	public static Integer beweganzahl(Object[] oa) throws Exception {
		if (oa.length<1 || oa.length>2) throw new Exception("Falsche Anzahl von Parametern.");
		// Without a second argument, null is passed.
		return LookupFunktions.getInstance().bewegCount((String)oa[0],(oa.length==2)?(String)oa[1]:null);
	}



    public static String randomtext(Object[] oa) throws Exception {
		if (oa.length!=2) throw new Exception("Falsche Anzahl von Parametern.");

        // create a string of uppercase and lowercase characters and numbers
        int leftLimit = 48; // numeral '0'
        int rightLimit = 122; // letter 'z'
        // Only the second argument, the length, is used; the first is only counted. A non-numeric
        // length throws NumberFormatException.
        int targetStringLength = Integer.valueOf(oa[1].toString());
        SecureRandom random = new SecureRandom();

        // The code points 48 to 122 are filtered to 0-9, A-Z and a-z, so every character is
        // alphanumeric. SecureRandom draws each one.
        String generatedString = random.ints(leftLimit, rightLimit + 1)
                .filter(i -> (i <= 57 || i >= 65) && (i <= 90 || i >= 97))
                .limit(targetStringLength)
                .collect(StringBuilder::new, StringBuilder::appendCodePoint, StringBuilder::append)
                .toString();

		return generatedString;
    }

}
