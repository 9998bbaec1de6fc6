/*
 * Supplies the functions that formulas call, in two forms. Static functions take an Object[]
 * argument list, check its length, and pass it to the AnlBuProxy or LookupFunktions singletons.
 * Instance methods implement ILookupFuntionsProxy by querying the ServiceProvider services for the
 * stored user and Buchungskreis. The Buchungskreis is resolved per call from the given
 * Mandant/Haushalt key, reusing the stored one when both parts match. Description lookups return
 * an empty string when the service finds nothing, and table lookups let the Buchungskreis's own
 * entries override those of Haushalt "0000".
 */
package de.ixnovo.Kai.freeItems;

import de.ixnovo.Exceptions.ServiceException;
import de.ixnovo.Kai.AnlBuProxy;
import de.ixnovo.Kai.data.DtaInv;
import de.ixnovo.Kai.data.DtaMandantPKey;
import de.ixnovo.Kai.pojo.Bereich;
import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.HauptTyp;
import de.ixnovo.Kai.pojo.MengenEinheit;
import de.ixnovo.Kai.pojo.OrgEinheit;
import de.ixnovo.Kai.pojo.Standort1;
import de.ixnovo.Kai.pojo.Standort2;
import de.ixnovo.Kai.pojo.Standort3;
import de.ixnovo.Kai.pojo.Tabelle;
import de.ixnovo.Kai.pojo.UnterTyp;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.server.services.ServiceProvider;

import java.math.BigDecimal;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Statische Funktionen fuer Formeln
 * <p>
 * Eine Instanz ist der Kontext einer Formelberechnung in den Services (FormelParser.init mit
 * FormelFunctions): Benutzer, Buchungskreis und ggf. Inventargut. Ueber sie lesen die
 * Lookup-Funktionen (lookup, tab, bez, invgut, bewegsum, beweganzahl) die Daten aus den
 * Services.
 */
public class FormelFunctions implements ILookupFuntionsProxy {

	/**
	 * The Buchungskreis and Inventargut can be replaced through the setters, while the service
	 * provider and user stay fixed after construction.
	 */
	private ServiceProvider serviceProvider;
	private User user;
	private Buchungskreis buckr;
	private DtaInv inv;

	public FormelFunctions(ServiceProvider serviceProvider, User user, Buchungskreis buckr) {
		this.serviceProvider = serviceProvider;
		this.user = user;
		this.buckr = buckr;
	}

	public FormelFunctions(ServiceProvider serviceProvider, User user, Buchungskreis buckr, DtaInv inv) {
		this(serviceProvider, user, buckr);
		this.inv = inv;
	}

	/** Das Inventargut, dessen Werte die Formeln sehen (null: keins) */
	public FormelFunctions setInv(DtaInv inv) {
		this.inv = inv;
		return this;
	}

	public FormelFunctions setBuckr(Buchungskreis buckr) {
		this.buckr = buckr;
		return this;
	}

	DtaInv getInv() {
		return inv;
	}

	Buchungskreis getBuckr() {
		return buckr;
	}

	/**
	 * Null when the instance was built without a user.
	 */
	String getUserID() {
		return user == null ? null : user.getUserid();
	}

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
		// Every argument except the last is followed by ";". For example, ("A", "B", "X ") passes
		// "A;B;" and the trimmed "X".
		for (int i=0;i<oa.length-1;i++) {
			sb.append(oa[i].toString()).append(";");
		}
		return AnlBuProxy.getInstance().getAnlLookup(sb.toString(),oa[oa.length-1].toString().trim());
	}

	public static String lookup(Object[] oa) throws Exception {
		// Positions beyond the supplied argument count are passed as null keys.
		String s[] = new String[oa.length];
		for (int i=0;i<oa.length;i++) {
			s[i] = oa[i].toString();
		}
		String key1 = (s.length>=1) ? s[0] : null;
		String key2 = (s.length>=2) ? s[1] : null;
		String key3 = (s.length>=3) ? s[2] : null;
		String key4 = (s.length>=4) ? s[3] : null;
		String key5 = (s.length>=5) ? s[4] : null;
		String key6 = (s.length==6) ? s[5] : null;
		return LookupFunktions.getInstance().lookup(key1, key2, key3, key4, key5, key6);
	}

	public static Map tab(Object[] oa) throws Exception {
		int art = 0;
		int start = 0;
		// A leading BigDecimal is taken as the lookup type, truncated by intValue, and skipped as
		// a key. For example, (2, "A") gives type 2 with key1 "A".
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
		// Requires exactly one argument, which must be a String; any other type fails with a cast
		// error.
		if (oa.length!=1) throw new Exception("Falsche Anzahl von Parametern.");
		return LookupFunktions.getInstance().bez((String)oa[0]);
	}
	
	/**
	 * @param oa 1 bis 3 keys
	 */
	@SuppressWarnings("unchecked")
	public static Map<String,String> invgut(Object[] oa) throws Exception {
		// Accepts one to three String keys. Keys that are not given are passed as empty strings,
		// not null.
		if (oa.length<1 || oa.length>3) throw new Exception("Falsche Anzahl von Parametern.");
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
		// Takes exactly two String arguments, passed in order.
		if (oa.length!=2) throw new Exception("Falsche Anzahl von Parametern.");
		return LookupFunktions.getInstance().bewegSum((String)oa[0],(String)oa[1]);
	}

	/**
	 * @param oa 1 bis 2 Parameter
	 */
	public static Integer beweganzahl(Object[] oa) throws Exception {
		// Without a second argument, the second key is passed as null.
		if (oa.length<1 || oa.length>2) throw new Exception("Falsche Anzahl von Parametern.");
		return LookupFunktions.getInstance().bewegCount((String)oa[0],(oa.length==2)?(String)oa[1]:null);
	}



    /**
     * Only the second argument is used, as the length of the result. The first is counted but
     * ignored.
     */
    public static String randomtext(Object[] oa) throws Exception {
		if (oa.length!=2) throw new Exception("Falsche Anzahl von Parametern.");

        // create a string of uppercase and lowercase characters and numbers
        int leftLimit = 48; // numeral '0'
        int rightLimit = 122; // letter 'z'
        // The length text must parse as an int; otherwise Integer.valueOf throws.
        int targetStringLength = Integer.valueOf(oa[1].toString());
        SecureRandom random = new SecureRandom();

        // Draws code points 48 to 122, keeps only 0-9 (48-57), A-Z (65-90) and a-z (97-122), and
        // stops after exactly the requested count. For example, a length of 8 yields 8 such
        // characters. A negative length makes limit throw.
        String generatedString = random.ints(leftLimit, rightLimit + 1)
                .filter(i -> (i <= 57 || i >= 65) && (i <= 90 || i >= 97))
                .limit(targetStringLength)
                .collect(StringBuilder::new, StringBuilder::appendCodePoint, StringBuilder::append)
                .toString();

		return generatedString;
    }


	// ------------------------------------------------------------------------
	// Lookups ueber die Services
	// ------------------------------------------------------------------------

	/**
	 * Der Buchungskreis zu Mandant/Haushalt: der eigene, wenn er passt, sonst ueber den Service.
	 */
	private Buchungskreis getBuckr(DtaMandantPKey manHH) throws ServiceException {
		// Both key parts are trimmed before being compared with the stored Buchungskreis, so
		// padded DTA values still match.
		String mandant = manHH.getMandant().trim();
		String haushalt = manHH.getBucKr().trim();
		// Reusing the stored Buchungskreis saves a service call when the formula context already
		// refers to it.
		if (buckr != null && mandant.equals(trim(buckr.getMandant())) && haushalt.equals(trim(buckr.getBuckr())))
			return buckr;
		return serviceProvider.getMandantenService().getBuchungskreis(user, mandant, haushalt);
	}

	private static String trim(String s) {
		return s == null ? "" : s.trim();
	}

	private static String[] getKeys(Tabelle t) {
		return new String[] {trim(t.getKey1()), trim(t.getKey2()), trim(t.getKey3()), trim(t.getKey4()), trim(t.getKey5()),
			trim(t.getKey6())};
	}

	/**
	 * Die Tabelleneintraege des Buchungskreises und des Haushalts "0000"; Eintraege des
	 * Buchungskreises stehen hinter denen von "0000", damit sie sie ueberdecken.
	 */
	private List<Tabelle> getTabellen(DtaMandantPKey manHH) throws ServiceException {
		List<Tabelle> result = new ArrayList<>();
		List<Tabelle> eigene = new ArrayList<>();
		// Splits entries by their Buchungskreis so that Haushalt "0000" entries come first and all
		// other entries after them.
		for (Tabelle t : serviceProvider.getTabellenService().getAllTabellen(user, getBuckr(manHH), true)) {
			if (trim(t.getBuckr()).equals("0000"))
				result.add(t);
			else
				eigene.add(t);
		}
		result.addAll(eigene);
		return result;
	}

	@Override
	public String getTabellenValue(DtaMandantPKey manHH, String key1, String key2, String key3, String key4, String key5,
		String key6) throws Exception {
		// Null keys are compared as empty strings. The untrimmed given array keeps the nulls to
		// find the last key part the caller actually specified.
		String[] search = {trim(key1), trim(key2), trim(key3), trim(key4), trim(key5), trim(key6)};
		String[] given = {key1, key2, key3, key4, key5, key6};
		Tabelle found = null;
		// Keeps the last matching entry, so an entry of the Buchungskreis itself wins over a
		// "0000" entry with the same keys.
		for (Tabelle t : getTabellen(manHH)) {
			if (java.util.Arrays.equals(getKeys(t), search))
				found = t;
		}
		if (found == null)
			return "";
		// wie im Client: der letzte angegebene Schluesselteil muss gefuellt sein
		String[] keys = getKeys(found);
		// Finds the first key position left null and requires the key before it to be non-empty.
		// For example, key1 "K" with key2 null returns the data of the entry keyed only by "K".
		// With key1 null as well, the key before is empty, so the result is "".
		for (int i = 1; i < given.length; i++) {
			if (given[i] == null)
				return keys[i - 1].length() > 0 ? trim(found.getDaten()) : "";
		}
		// When all six keys were given, the sixth key part of the entry must be non-empty.
		return keys[5].length() > 0 ? trim(found.getDaten()) : "";
	}

	@Override
	public Map<String, String> getTabellenMap(DtaMandantPKey manHH, String key1, String key2, String key3, String key4,
		String key5) throws Exception {
		// The level is the index of the first null key. For example, key1 "K" with the rest null
		// gives level 1, listing entries whose first key is "K", whose second key is non-empty and
		// whose later keys are empty. All five keys given gives level 5.
		String[] given = {key1, key2, key3, key4, key5};
		// die Ebene, deren Eintraege geliefert werden: der erste nicht angegebene Schluesselteil
		int level = 0;
		while (level < given.length && given[level] != null)
			level++;
		Map<String, String> result = new TreeMap<>();
		for (Tabelle t : getTabellen(manHH)) {
			String[] keys = getKeys(t);
			// Positions before the level must equal the given keys, and positions after it must be
			// empty. Keys given beyond the first null are therefore not used.
			boolean passt = keys[level].length() > 0;
			for (int i = 0; i < keys.length && passt; i++) {
				if (i < level)
					passt = keys[i].equals(trim(given[i]));
				else if (i > level)
					passt = keys[i].isEmpty();
			}
			// The TreeMap sorts the result by key. A later own entry replaces a "0000" entry with
			// the same key through put.
			if (passt)
				result.put(keys[level], trim(t.getDaten()));
		}
		return result;
	}

	@Override
	public String getTypBezeichnung(DtaMandantPKey manHH, String typ) throws Exception {
		HauptTyp ht = serviceProvider.getTypService().getHaupttyp(user, getBuckr(manHH), typ.trim());
		return ht == null ? "" : trim(ht.getBezeichnung());
	}

	@Override
	public String getUTypBezeichnug(DtaMandantPKey manHH, String typ, String untertyp) throws Exception {
		UnterTyp ut = serviceProvider.getTypService().getUntertyp(user, getBuckr(manHH), typ.trim(), untertyp.trim());
		return ut == null ? "" : trim(ut.getBezeichnung());
	}

	@Override
	public String getGebaeudeBezeichnug(DtaMandantPKey manHH, String gebaeude) throws Exception {
		Standort1 s = serviceProvider.getStandortService().getStandort1(user, getBuckr(manHH), gebaeude.trim());
		return s == null ? "" : trim(s.getBezeichnung());
	}

	@Override
	public String getEtageBezeichnug(DtaMandantPKey manHH, String gebaeude, String etage) throws Exception {
		Standort2 s = serviceProvider.getStandortService().getStandort2(user, getBuckr(manHH), gebaeude.trim(), etage.trim());
		return s == null ? "" : trim(s.getBezeichnung());
	}

	@Override
	public String getRaumBezeichnug(DtaMandantPKey manHH, String gebaeude, String etage, String raum) throws Exception {
		Standort3 s = serviceProvider.getStandortService().getStandort3(user, getBuckr(manHH), gebaeude.trim(), etage.trim(),
			raum.trim());
		return s == null ? "" : trim(s.getBezeichnung());
	}

	@Override
	public String getOrgeinheitBezeichnung(DtaMandantPKey manHH, String orgeinheit) throws Exception {
		OrgEinheit oe = serviceProvider.getOrgEinheitService().getOrgeinheit(user, getBuckr(manHH), orgeinheit.trim());
		return oe == null ? "" : trim(oe.getBezeichnung());
	}

	@Override
	public String getBereichBezeichnung(DtaMandantPKey manHH, String orgeinheit, String bereich) throws Exception {
		Bereich b = serviceProvider.getOrgEinheitService().getBereich(user, getBuckr(manHH), orgeinheit.trim(), bereich.trim());
		return b == null ? "" : trim(b.getBezeichnung());
	}

	@Override
	public Map<String, String> getInventare(DtaMandantPKey manHH, String typ, String untertyp) throws Exception {
		// Copied into a TreeMap so that the result is ordered by key. Null type or subtype values
		// are sent as empty strings.
		return new TreeMap<>(serviceProvider.getInventarService().getInventarNumBezList(user, getBuckr(manHH), trim(typ),
			trim(untertyp)));
	}

	@Override
	public String getMengeneinheitBezeichnung(DtaMandantPKey manHH, String einheit) throws Exception {
		MengenEinheit me = serviceProvider.getMengenEinheitService().getMengeneinheit(user, getBuckr(manHH), einheit.trim());
		return me == null ? "" : trim(me.getBezeichnung());
	}

	@Override
	public BigDecimal getBewegSum(DtaMandantPKey manHH, String nummer, String rubrik, String fiName) throws Exception {
		// Nummer, rubrik and fiName are passed to the service as given, without trimming.
		return serviceProvider.getInventarService().getBewegSum(user, getBuckr(manHH), nummer, rubrik, fiName);
	}

	@Override
	public Integer getBewegCount(DtaMandantPKey manHH, String nummer, String rubrik, String fiName) throws Exception {
		return serviceProvider.getInventarService().getBewegCount(user, getBuckr(manHH), nummer, rubrik, fiName);
	}
}
