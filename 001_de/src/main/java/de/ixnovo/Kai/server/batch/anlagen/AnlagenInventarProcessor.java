/*
 * Turns one asset key into an Inventar record, or into null when the asset is not selected for
 * inventory. The constructor loads the key and data field definitions of the booking unit's dialog
 * tableau and import tableau into a name-sorted map. For each item, process loads the full asset,
 * copies its "A" fields into that map and evaluates the tableau formulas. It then maps the "I"
 * results onto Inventar setters through a static reflection table and the "X" results onto free
 * fields. The same AnlTabField objects are overwritten on every call, so an instance holds
 * per-item state between steps and is not meant for concurrent use.
 */
package de.ixnovo.Kai.server.batch.anlagen;

import de.ixnovo.Basics.B2Protocol;
import de.ixnovo.Exceptions.ServiceException;
import de.ixnovo.Kai.Const;
import de.ixnovo.Kai.freeItems.AnlTabField;
import de.ixnovo.Kai.freeItems.FormelFunctions;
import de.ixnovo.Kai.freeItems.FormelParser;
import de.ixnovo.Kai.freeItems.FreeItemException;
import de.ixnovo.Kai.pojo.AnlTab;
import de.ixnovo.Kai.pojo.AnlTabFeldDef;
import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.Freifeld;
import de.ixnovo.Kai.pojo.Inventar;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.server.KaiSSEPublisher;
import de.ixnovo.Kai.server.services.ServiceProvider;

import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.springframework.batch.item.ItemProcessor;

public class AnlagenInventarProcessor implements ItemProcessor<Map<String,Object>, Inventar> {
	private final ServiceProvider serviceProvider;
	private final User user;
	private final Buchungskreis buckr;
	private final String applid;
	private final Map<String,AnlTabField> atfMap;
	
	/**
	 * Reads numbers in German notation: dots are dropped as thousands separators and the comma
	 * becomes the decimal point, so "1.234,50" becomes 1234.50. Null stays null and blank becomes
	 * zero. Any other non-numeric text throws NumberFormatException.
	 */
	private static final Function<String,BigDecimal> convertToBigDecimal = s->{
		if ( s==null ) {
			return null;
		} else if ( s.isBlank() ) {
			return BigDecimal.ZERO;
		} else {
			return new BigDecimal(s.trim().replaceAll("\\.", "").replaceAll(",","."));
		}
	};
	
	/**
	 * Null or blank gives null. Unparseable text is logged and also gives null, so a bad date
	 * leaves the target field empty and does not fail the item.
	 */
	private static final Function<String,Timestamp> convertToTimestamp = s->{
		if ( s==null || s.isBlank() ) {
			return null;
		} else {
			try {
				return new Timestamp(Const.SDF_ddMMyyyy.parse(s).getTime());
			} catch (ParseException e) {
				B2Protocol.getInstance().printError(e);
				return null;
			}
		}
	};
	
	/**
	 * Pairs an Inventar setter with an optional converter; a null converter means the raw string
	 * is passed to the setter.
	 */
	private record MaF<O>(Method m,Function<String,O> f) {		
	}
	
	/**
	 * Maps import field codes to Inventar setters. A setter missing from Inventar makes class
	 * initialization fail with a RuntimeException.
	 */
	private static final Map<String,MaF<?>> translateMap;
	static {
		translateMap = new TreeMap<>();
		try {
			translateMap.put("I0010" , new MaF<String>(Inventar.class.getMethod("setNummer", String.class),null));
			translateMap.put("I0015" , new MaF<String>(Inventar.class.getMethod("setFremdschluessel", String.class),null));
			translateMap.put("I0020" , new MaF<String>(Inventar.class.getMethod("setBez", String.class),null));
			translateMap.put("I0030" , new MaF<String>(Inventar.class.getMethod("setBeschreib", String.class),null));
			translateMap.put("I0040" , new MaF<String>(Inventar.class.getMethod("setHaupttyp", String.class),null));
			translateMap.put("I0050" , new MaF<String>(Inventar.class.getMethod("setUntertyp", String.class),null));
			translateMap.put("I0060" , new MaF<String>(Inventar.class.getMethod("setStandort1", String.class),null));
			translateMap.put("I0070" , new MaF<String>(Inventar.class.getMethod("setStandort2", String.class),null));
			translateMap.put("I0080" , new MaF<String>(Inventar.class.getMethod("setStandort3", String.class),null));
			translateMap.put("I0090" , new MaF<String>(Inventar.class.getMethod("setOrgeinheit", String.class),null));
			translateMap.put("I0100" , new MaF<String>(Inventar.class.getMethod("setBereich", String.class),null));
			translateMap.put("I0110" , new MaF<BigDecimal>(Inventar.class.getMethod("setMenge", BigDecimal.class),convertToBigDecimal));
			translateMap.put("I0120" , new MaF<String>(Inventar.class.getMethod("setEinheit", String.class),null));
			translateMap.put("I0130" , new MaF<Timestamp>(Inventar.class.getMethod("setDatumzugang", Timestamp.class),convertToTimestamp));
			translateMap.put("I0140" , new MaF<Timestamp>(Inventar.class.getMethod("setDatumabgang", Timestamp.class),convertToTimestamp));
			translateMap.put("I0150" , new MaF<String>(Inventar.class.getMethod("setGrundabgang", String.class),null));
			translateMap.put("I0160" , new MaF<String>(Inventar.class.getMethod("setKzabgang", String.class),null));
			translateMap.put("I0170" , new MaF<String>(Inventar.class.getMethod("setInvmuster", String.class),null));
		} catch (NoSuchMethodException | SecurityException e) {
			throw new RuntimeException(e);
		}
	}
	
	
	/**
	 * Both tableaus are required, and either one missing throws ServiceException. Dialog-tableau
	 * definitions are added first, so on a duplicate field name the merge function keeps the
	 * dialog definition.
	 */
	public AnlagenInventarProcessor(
			ServiceProvider serviceProvider,
			KaiSSEPublisher kaiSSEPublisher,
			User user,
			Buchungskreis buckr
	) throws ServiceException {
		this.serviceProvider=serviceProvider;
		this.user=user;
		this.buckr=buckr;
		// Schlüssel- und Datenfelder des Dialog-Tableaus und des Import-Tableaus laden
		List<AnlTabFeldDef> atfdList = new ArrayList<>();
		AnlTab anlImportTab = null;
		AnlTab anlDialogTab = serviceProvider.getAnlagenTableauService().getAnlTab(user, buckr, buckr.getDialogtab());
		if ( anlDialogTab != null ) {
			atfdList.addAll(
					serviceProvider.getAnlagenTableauService().getAnlTabFeldDefs(user, buckr, anlDialogTab, "//feld[@isPKey='X'] | //feld[@isData='X']", false));
			anlImportTab = serviceProvider.getAnlagenTableauService().getAnlTab(user, buckr, buckr.getImporttab());
			if ( anlImportTab != null ) {
				atfdList.addAll(
						serviceProvider.getAnlagenTableauService().getAnlTabFeldDefs(user, buckr, anlImportTab, "//feld[@isPKey='X'] | //feld[@isData='X']", true));
			} else {
				throw new ServiceException("Zum Import ist ein Import-Tableau erforderlich.");
			}
		} else {
			throw new ServiceException("Zum Import ist ein Dialog-Tableau erforderlich.");
		}
		// Fields whose names start with "A" hold asset data copied from the asset, so they are
		// tagged with the category "Manuell".
		atfMap = atfdList.stream().collect(Collectors.toMap(AnlTabFeldDef::getFieldname, v -> {try {
			AnlTabField atf = new AnlTabField(v);
			if ( atf.getName().startsWith("A") ) {
				// Anlagenfelder als manuell kennzeichnen
				atf.setKategorie("Manuell");
			}
			return atf;
		} catch (Exception e) {throw new RuntimeException(e);}}, (k1, k2) -> k1, TreeMap::new));
		// anlImportTab is non-null here, because a missing import tableau has already thrown.
		applid = anlImportTab.getApplid();
	}

	@Override
	public Inventar process(Map<String, Object> item) throws Exception {
		Inventar result = null;
		Map<String,Freifeld> ffMap = null;
		// Loads the complete asset record for the key values the reader delivered.
		Map<String, Object> anlage = serviceProvider
				.getAnlagenService().getAnlage(user, buckr, item);
		// Anlagenfelder auf AnlTabField setzen
		StringBuilder anlkey = new StringBuilder();
		// Every non-A field is reset to "" so that values from the previous item cannot leak into
		// formulas. Primary-key data items are concatenated in field-name order to form anlkey.
		atfMap.values().forEach(atf -> {
			if ( atf.getName().startsWith("A")) {
				atf.setStringValue(anlage.getOrDefault(atf.getName(), "").toString());
			} else {
				atf.setStringValue("");
			}
			if ( atf.isPKey() ) {
				anlkey.append(atf.getDataItem().toString());
			}
		});
		// Formeln auswerten
		final FormelParser fp = new FormelParser();
		try {
			fp.init(atfMap,new FormelFunctions(serviceProvider, user, buckr));
			fp.computeAllFormeln(false);
		} catch (FreeItemException e) {
			throw new ServiceException(e);
		}
		// Inventarfelder auf Inventar setzen
		for ( AnlTabField atf : atfMap.values()) {
			if ( atf.getName().startsWith("I") ) {
				if ( atf.getName().equals("I0001")) {
					// Only a value of "J" (any case, trimmed) selects the asset. Any other value
					// returns null, and Spring Batch then filters the item out instead of writing
					// it.
					if ( "J".equalsIgnoreCase(atf.getStringValue().trim())) {
						result = new Inventar();
						result.setMandant(buckr.getMandant());
						result.setBuckr(buckr.getBuckr());
						result.setNoaanlbu(false);
						result.setApplid(applid);
						result.setAnlkey(anlkey.toString());
						result.setIskoppelnummer(false);
					} else {
						return null;
					}
				} else {
					MaF<?> maf = translateMap.get(atf.getName());
					if ( maf!=null ) {
						if ( maf.f()!=null  ) {
							maf.m().invoke(result, maf.f().apply(atf.getStringValue()));
						} else {
							maf.m().invoke(result, atf.getStringValue());
						}
					}
				}
			} else if ( atf.getName().startsWith("X") ) {				
				// Freifelder
				if ( ffMap==null ) {
					ffMap = serviceProvider.getInventarService().getFreifelder(user, result, false, false).stream()
							.collect(Collectors.toMap(Freifeld::getName, v->v,(k1,k2)->k1,TreeMap::new));
				}
				// The X field's source names the target free field; sources with no matching free
				// field are skipped.
				var ff = ffMap.get(atf.getSource());
				if ( ff!=null ) {
					ff.setValue(atf.getStringValue());
				}
			}
		}
		// Free-field XML is set only when at least one X field was processed and the asset was
		// selected.
		if ( ffMap!=null && result!=null ) {
			result.setFreeitemsdata(Freifeld.toXMLString(ffMap.values()));
		}
		
		return result;
	}

}
