/*
 * Reads the export's index XML and builds the table descriptors for one application id. "dava",
 * "dav2" and "navi" each fix the client-master file, the key column names and the list of table
 * names to keep; any other id throws. The client master is built first, and its client and
 * consultant items are then handed to every other descriptor. All work happens in the constructor,
 * and the getters only read the resulting fields and the map keyed by URL.
 */
package de.ixnovo.Kai.utils.GDPdU;

import de.ixnovo.Basics.B2Convert;
import de.ixnovo.Basics.B2Protocol;
import de.ixnovo.DataItems.B2DataElementItem;
import de.ixnovo.DataItems.B2DataElementStringItem;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.input.SAXBuilder;

public class TableDescriptorFactory {

	/**
	 * If this file is missing, the name passed through B2Convert.capitalize is tried instead.
	 */
	private final static String INDEX_XML = "index.xml";

	/**
	 * A HashMap keyed by each descriptor's URL, so getTableUrlList returns the URLs in no fixed
	 * order.
	 */
	private Map<String,TableDescriptor> tableDescriptorList = new HashMap<String,TableDescriptor>();

	private String dataDir;
	private String mandantenTableUrl;
	private String mandantenFieldName;
	private String beraterFieldName;
	private String bereichFieldName;
	private String inventarStammTableName;

	public TableDescriptorFactory(String dir, String applId) throws JDOMException, IOException {
		List<String> relevantTableList = null;
		dataDir = dir;
		String descriptorFile = dataDir+"/"+INDEX_XML;
		// If neither file exists, builder.build fails with an exception.
		if(!new File(descriptorFile).exists()) {
			descriptorFile = dataDir+"/"+B2Convert.capitalize(INDEX_XML);
		}
		B2Protocol.getInstance().severe("Descriptor: "+descriptorFile);
		SAXBuilder builder = new SAXBuilder();
		// External entities and external DTD loading are turned off, so parsing reads only the
		// index file itself.
		builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
		builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		builder.setExpandEntities(false);
		Document doc = builder.build(descriptorFile);
		Element root = doc.getRootElement();
		B2Protocol.getInstance().severe("Version   : "+root.getChildText("Version"));
		Element dataSupplier = root.getChild("DataSupplier");
		B2Protocol.getInstance().severe("Name      : "+dataSupplier.getChildText("Name"));
		B2Protocol.getInstance().severe("Location  : "+dataSupplier.getChildText("Location"));
		B2Protocol.getInstance().severe("Comment   : "+dataSupplier.getChildText("Comment"));

		B2Protocol.getInstance().severe("ApplID    : "+applId);
		// The id is compared case-sensitively.
		if(applId.equals("dava")) {
			mandantenTableUrl = "MdtStamm.csv";
			beraterFieldName = "BeraterNr";
			mandantenFieldName = "MandNr";
			bereichFieldName = "Bereich";
			inventarStammTableName = "";
			relevantTableList = new ArrayList<String>();
			relevantTableList.add("InventarStamm");
			relevantTableList.add("KontoTexte");
			relevantTableList.add("Kostenstelle");
			relevantTableList.add("Kostentraeger");
		} else if(applId.equals("dav2")) {
			mandantenTableUrl = "Mandantendaten.csv";
			beraterFieldName = "Bnr";
			mandantenFieldName = "Mnr";
			bereichFieldName = "BereichsId";
			inventarStammTableName = "InventarStamm.";
			relevantTableList = new ArrayList<String>();
			relevantTableList.add("InventarStamm");
			relevantTableList.add("Inventarentwicklung");
		} else if(applId.equals("navi")) {
			// Marker for "no client-master file", also checked by GDPdUHelper.createKaiSql.
			mandantenTableUrl = "NO_MANDANT_URL";
			beraterFieldName = null;
			mandantenFieldName = "mandant";
			bereichFieldName = null;
			inventarStammTableName = "Anlage.";
			// Nur die Tabellen Anlage und AnlagenAfabuch importieren
			relevantTableList = new ArrayList<String>();
			relevantTableList.add("Anlage");
			relevantTableList.add("AnlagenAfabuch");
		} else {
			throw new RuntimeException("GDPdU-Import nicht für "+applId+" verfügbar.");
		}

		// Requires a Media child and at least one Table element.
		List<Element> tableList = root.getChild("Media").getChildren("Table");
		if(tableList.size() == 0) {
			throw new RuntimeException("Keine Tabellen-Beschreibung vorhanden.");
		}

		// ===== Suche Mandantenstamm
		TableDescriptor mandantTD = null;
		if(!"NO_MANDANT_URL".equals(mandantenTableUrl)) {
			B2Protocol.getInstance().severe("Suche Mandentenstamm-URL: "+mandantenTableUrl);
			for(Element table : tableList) {
				B2Protocol.getInstance().severe("TableUrl: "+table.getChildText("URL"));
				// The URL match ignores case and takes the first match; the master descriptor gets
				// no key items.
				if(table.getChildText("URL").equalsIgnoreCase(mandantenTableUrl)) {
					mandantTD = new TableDescriptor(table, null, null);
					tableDescriptorList.put(mandantTD.getUrl(), mandantTD);
					break;
				}
			}
			if(mandantTD == null) {
				throw new RuntimeException("Mandantenstamm "+mandantenTableUrl+" nicht gefunden.");
			}
		} else {
			// Eigener Mandant in Navilog
			B2DataElementStringItem mandant = new B2DataElementStringItem(3);
			mandant.setFieldName(mandantenFieldName);
			mandant.setDbFieldName(mandantenFieldName);
			mandantTD = new TableDescriptor(mandantenTableUrl, mandant);
			tableDescriptorList.put(mandantTD.getUrl(), mandantTD);
		}

		// ===== Suche restliche Tabellen
		for(Element table : tableList) {
			// This comparison is case-sensitive, unlike the search above.
			if(!table.getChildText("URL").equals(mandantenTableUrl)) {
				B2DataElementItem mnr = mandantTD.getDataItem(mandantenFieldName);
				B2DataElementItem bnr = mandantTD.getDataItem(beraterFieldName);
				TableDescriptor tableDescriptor = new TableDescriptor(table, mnr, bnr);
				// Each accepted id sets the list, and tables whose descriptor name is not in it
				// are dropped; for "navi" only Anlage and AnlagenAfabuch remain.
				if(relevantTableList == null || relevantTableList.contains(tableDescriptor.getName())) {
					tableDescriptorList.put(tableDescriptor.getUrl(), tableDescriptor);
				}
			}
		}
	}

	/**
	 * Liefert das Directory, in dem die Daten stehen
	 */
	public String getDataDir() {
		return dataDir;
	}

	/**
	 * Liefert die Beschreibung einer Tabelle über die URL-Datei
	 */
	public TableDescriptor getTableDescriptor(String url) {
		return tableDescriptorList.get(url);
	}

	/**
	 * Liefert alle Tabellenbeschreibungen
	 */
	public Collection<TableDescriptor> getTableDescriptors() {
		return tableDescriptorList.values();
	}

	/**
	 * Liefert die URLs aller Tabellen
	 */
	public String[] getTableUrlList() {
		// Returns a new array copied from the map's keys.
		return tableDescriptorList.keySet().toArray(new String[0]);
	}

	/**
	 * Liefert den Namen der URL-Datei des Mandantenstamms, "NO_MANDANT_URL", wenn es keinen Mandantenstamm gibt
	 */
	public String getMandantenTableUrl() {
		return mandantenTableUrl;
	}

	/**
	 * Liefert den Spaltennamen der Mandantennummer
	 */
	public String getMandantFieldName() {
		return mandantenFieldName;
	}

	/**
	 * Liefert den Spaltennamen der Beraternummer
	 */
	public String getBeraterFieldName() {
		return beraterFieldName;
	}

	/**
	 * Liefert den Spaltennamen des Bereichs
	 */
	public String getBereichFieldName() {
		return bereichFieldName;
	}

	/**
	 * Liefert das Präfix der Inventar-Stamm-Tabelle
	 */
	public String getInventarStammTableName() {
		return inventarStammTableName;
	}
}
