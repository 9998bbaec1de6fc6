/*
 * Converts one asset row into a single export record for the "sap3" Export definition, and hands
 * server requests and teardown to a SAPApplication instance. getExportString first makes a
 * simulated asset number and writes a combined key into the coupling field. It then builds a data
 * group from the XML definition, fills it from the row and serialises it through putToBuf, and
 * finally writes the number back into the row. Field names and the name mapping are read once at
 * class load and shared by every call, and baseAnlNr is a shared counter advanced on each number
 * request.
 */
package de.ixnovo.sap3;

import de.ixnovo.Basics.B2ByteBuffer;
import de.ixnovo.Basics.B2Convert;
import de.ixnovo.DataItems.B2DataElementDateItem;
import de.ixnovo.DataItems.B2DataElementDecimalItem;
import de.ixnovo.DataItems.B2DataElementIntegerItem;
import de.ixnovo.DataItems.B2DataElementStringItem;
import de.ixnovo.DataItems.B2DataItem;
import de.ixnovo.DataItems.B3DataGroupItem;
import de.ixnovo.Kai.XML;
import de.ixnovo.Kai.freeItems.AnlTabField;
import de.ixnovo.halloServer.AbstractApplication;

import java.util.Iterator;
import java.util.Map;

public class Application extends AbstractApplication {
	
	/**
	 * Seeded with the clock divided by 100, e.g. 1700000000000 ms gives 17000000000, an 11-digit
	 * start value.
	 */
	private static long baseAnlNr = System.currentTimeMillis() / 100L;
	private static String mandantFieldName = XML.getValueFromDocument("sap3", "Export", "//feld[dbfieldname='MANDANT']", "./@name");
	private static String bucKrFieldName = XML.getValueFromDocument("sap3", "Export", "//feld[dbfieldname='KEY_COMPANYCODE']", "./@name");
	private static String assetFieldName = XML.getValueFromDocument("sap3", "Export", "//feld[dbfieldname='GENERALDATA_ASSET']", "./@name");
	private static String subNumberFieldName = XML.getValueFromDocument("sap3", "Export", "//feld[dbfieldname='GENERALDATA_SUBNUMBER']", "./@name");
	private static String abgangFieldName = XML.getValueFromDocument("sapa", "Dialog", "//feld[dbfieldname='POSTINGINFORMATION@DEACT_DATE']", "./@name");
	private SAPApplication sapApplication = new SAPApplication();
	/**
	 * Maps the field names yielded by the group's iterator to the names under which putToBuf looks
	 * up each item.
	 */
	private static Map<String, String> fnMapping = XML.getATF2FNMapping("sap3", "Export");
	
	@Override
	public void destroy() {
		sapApplication.destroy();
	}

	@Override
	public void execute(B2ByteBuffer request, B2ByteBuffer response) {
		sapApplication.execute(request, response);
	}
	
	public static boolean canDialogNeuanlage() {
		// Signalisiert, ob die Applikation die Neuanlage unterstützt
		return true;
	}
	
	public static boolean canAnlagenAbgleich() {
		// Signalisiert, ob die Applikation den Anlagenabgleich unterstützt
		return true;
	}
	
	public static boolean canDialogVerbinden() {
		// Signalisiert, ob die Applikation den 2Puffer-Dialog unterstützt
		return true;
	}

	public static boolean canDirektUeberleitung() {
		// Signalisiert, ob die Applikation die direkte Anlagenüberleitung unterstützt
		return true;
	}

	public static String createNewAnlNum() {
		// Simulierte Anlagenummer erstellen
		String newNum = "" + baseAnlNr++;
		// Left-pads to 12 digits, e.g. 17000000000 (11 digits) gets one '0' and becomes
		// 017000000000.
		String fill = B2Convert.fill("", 12 - newNum.length(), '0');
		return (fill + newNum);
	}
	
	/**
	 * Liefert für den laufenden Satz dessen über die Übernahmemaske eingetragene Daten zurück.
	 * Je nach Schnittstelle ein oder mehr einzelne Strings, bei SAP immer genau 1.
	 */
	public static String [] getExportString(int lineNr, Map<String, AnlTabField> mFields, String exportKoppelFieldName) {
		// Generated first so the coupling key and the written-back asset field carry the same
		// number.
		String assetNum = createNewAnlNum();					
		// 1. Asset-Nummer in Eingangsdatei eintragen, wenn fein...
		if(exportKoppelFieldName!=null&&mandantFieldName!=null&&bucKrFieldName!=null) {
			String mandant;
			String bucKr;
			AnlTabField atf;
			
			// mFields must hold entries for the client and company-code names, otherwise get
			// returns null and this call throws.
			mandant = mFields.get(Application.mandantFieldName).getStringValue();
			bucKr = mFields.get(Application.bucKrFieldName).getStringValue();
			atf = mFields.get(exportKoppelFieldName);
			// Key is client + company code + 12-digit number + sub number, e.g. "100" + "1000" +
			// "017000000000" + "0000".
			atf.setStringValue(mandant + bucKr + assetNum + "0000");
		}
		// 2. Baue Satz
		B3DataGroupItem grp = new B3DataGroupItem();
		XML.registerItemsFromResource("sap3", "Export", grp, true, false, true);
		// 3. Werte aus Anlagensatz in Exportsatz placen 
		XML.mapAtf2AnlDta(mFields, grp);
		// 3b. Quick & Dirty
		grp.deRegister("A0001"); 
		// Removing these two items keeps them out of the serialised record.
		grp.deRegister("A0002"); 
		// 4. 'sätze' aufbauen
		B2ByteBuffer bbuf = new B2ByteBuffer();
		// Serialised before step 5, so the exported record holds the row's asset values as they
		// were on entry, not the new number.
		putToBuf(grp, bbuf);

		// 5. ggf. die Asset-Nummer wieder zurückschreiben
		if(assetFieldName!=null) {
			// die generierte AssetNum ist ausreichend
			AnlTabField atf = mFields.get(assetFieldName);
			atf.setStringValue(assetNum);
		}
		if(subNumberFieldName!=null) {						
			AnlTabField atf = mFields.get(subNumberFieldName);
			// Sub number "0000" matches the suffix used in the coupling key.
			atf.setStringValue("0000");
		}
		return(new String[] {bbuf.toString()});
	     
	}
	
	/**
	 * Appends each item in the group's field-name order to one shared buffer and recurses into
	 * nested groups. Zero or blank values become "/" fitted to the item's external length (8 for
	 * dates).
	 */
	private static void putToBuf(B3DataGroupItem grp, B2ByteBuffer buf) {
		Iterator<?> it = grp.fieldNameIterator(); 
		while(it.hasNext()) {
			// An item that matches no branch, including a null lookup, adds nothing to the buffer.
			B2DataItem dItem = grp.getItemByFieldName(fnMapping.get(it.next().toString()));
			if (dItem instanceof B3DataGroupItem)
				putToBuf((B3DataGroupItem) dItem, buf);
			else if (dItem instanceof B2DataElementDecimalItem) {
				B2DataElementDecimalItem item = ((B2DataElementDecimalItem) dItem);
				// Any zero unscaled value, e.g. 0.00, counts as empty and is written as "/".
				if (item.getContentUnscaled() == 0)
					buf.add(B2Convert.fill("/", item.extLen()));
				else
					buf.add(B2Convert.fill(item.toExternalString().trim(), item.extLen()));
			}
			else if (dItem instanceof B2DataElementIntegerItem) { 
				B2DataElementIntegerItem item = ((B2DataElementIntegerItem) dItem);
				if (item.getContent() == 0)
					buf.add(B2Convert.fill("/", item.extLen()));
				else
					buf.add(B2Convert.fill(item.toExternalString().trim(), item.extLen()));
			} 
			else if (dItem instanceof B2DataElementDateItem) {
				B2DataElementDateItem item = ((B2DataElementDateItem) dItem);
				// A non-blank date is written in its internal form without length fitting.
				if (item.getContent().trim().length()==0)
					buf.add(B2Convert.fill("/", 8));
				else
					buf.add(item.toInternalString());
			} 
			else if (dItem instanceof B2DataElementStringItem) {
				B2DataElementStringItem item = ((B2DataElementStringItem) dItem);
				if (item.getContent().trim().length()==0)
					buf.add(B2Convert.fill("/", item.extLen()));
				else
					buf.add(item.toInternalString());
		   } 
		}
	}

	/**
	 * Returns "abgegangen" only when the deactivation-date field exists and is not blank,
	 * otherwise an empty string.
	 */
	public static String getAbgangText(Map<String, AnlTabField> mFields) {
		AnlTabField atf = mFields.get(abgangFieldName);
		if(atf!=null && atf.getStringValue().trim().length()>0)
			return "abgegangen";
		return "";
	}
}
