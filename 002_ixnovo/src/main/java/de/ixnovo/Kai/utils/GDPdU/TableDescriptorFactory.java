package de.ixnovo.Kai.utils.GDPdU;

import de.ixnovo.Basics.B2Convert;
import de.ixnovo.Basics.B2Protocol;
import de.ixnovo.DataItems.B2DataElementItem;
import de.ixnovo.DataItems.B2DataElementStringItem;
import de.ixnovo.Kai.AnlBuProxy;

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

/**
 * Erzeugt eine TableDescriptor-Fabrik zur Erstellung von TableDescriptor-
 * Objekten aus GDPdU-Schnittstellen-Daten. <br/>
 * 
 * <pre>
 * Aufgaben: 1. Einlesen der Tabellenbeschreibung
 * 			 2. Erzeugung der TableDescriptor-Objekte für den Mandanten und die relevanten Tabellen
 * </pre>
 * 
 */
public class TableDescriptorFactory
{
	/**
	 * Name der Beschreibungsdatei
	 */
	private static final String INDEX_XML = "index.xml";
	
	/**
	 * Maps each table URL to its descriptor. Because it is a HashMap, getTableUrlList returns the
	 * URLs in no fixed order.
	 */
	private Map<String,TableDescriptor> tableDescriptorList = new HashMap<String,TableDescriptor>();
	
	// Arbeitsverzeichnis
	private String dataDir;
	
	// URL des Mandantenstamms
    private String mandantenTableUrl; 
    private String mandantenFieldName; 
    private String beraterFieldName; 
    private String bereichFieldName;
    private String inventarStammTableName; 
    
	public TableDescriptorFactory(String dir) throws JDOMException, IOException {
		this(dir, AnlBuProxy.getInstance().getApplID());
	}
	
	/** Erzeugt die TD-Factory
	 * @param dir Verzeichnis mit der Beschreibungsdatei
	 * @param applId "dava", "dav2" oder "navi"
	 * @throws JDOMException
	 * @throws IOException
	 */
	public TableDescriptorFactory( String dir, String applId ) throws JDOMException, IOException
	{
	    List<String> relevantTableList = null;
	    
		dataDir = dir;
		
		// Beschreibungsdatei
		String descriptorFile = dataDir+"/"+INDEX_XML;
		if ( !new File(descriptorFile).exists() ) {
			// Tries "Index.xml" as a second choice for file systems that are case-sensitive.
			descriptorFile = dataDir+"/"+B2Convert.capitalize(INDEX_XML);
		}
		B2Protocol.protocol( 0, "Descriptor: " + descriptorFile );
		
		SAXBuilder	builder 	= new SAXBuilder();
		// External entities and external DTDs are switched off, so parsing index.xml never loads
		// other files or URLs.
		builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
		builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		Document 	doc 		= builder.build( descriptorFile );
		Element 	root		= doc.getRootElement();
		
		// Dateiversion 
		B2Protocol.protocol( 0, "Version   : " + root.getChildText("Version") );		// Wird nicht weiter behandelt
		
		// Daten-Lieferant
		Element dataSupplier = root.getChild( "DataSupplier" );
		B2Protocol.protocol( 0, "Name      : " + dataSupplier.getChildText("Name") );
		B2Protocol.protocol( 0, "Location  : " + dataSupplier.getChildText("Location") );
		B2Protocol.protocol( 0, "Comment   : " + dataSupplier.getChildText("Comment") );
		B2Protocol.protocol( 0, "ApplID    : " + applId );
		
		//	Besonderheiten je Applikation
		if (   applId.equals("dava")) {
			mandantenTableUrl 		= "MdtStamm.csv";
			beraterFieldName		= "BeraterNr";
		    mandantenFieldName 		= "MandNr"; 
		    bereichFieldName 		= "Bereich";
		    // dava does not restrict the tables; relevantTableList stays null, so every table is
		    // taken.
		    inventarStammTableName	= "";
		}
		else if ( applId.equals("dav2")) {
			mandantenTableUrl 		= "Mandantendaten.csv";
			beraterFieldName		= "Bnr";
		    mandantenFieldName 		= "Mnr"; 
		    bereichFieldName 		= "BereichsId";
		    // The trailing dot appears to be meant for use as a name prefix.
		    inventarStammTableName	= "InventarStamm.";
		    
		    // Liste der relevanten GDPdU-Tabellen, alle anderen Tabellen werden ignoriert
		    relevantTableList = new ArrayList<String>();
		    relevantTableList.add("Mandantendaten");
		    relevantTableList.add("InventarStamm");
		    relevantTableList.add("Inventarentwicklung");
		}
		else if ( applId.equals("navi")) {
			// For navi there is no mandant file; a descriptor for the mandant field, held only in
			// memory, is registered under this placeholder URL instead.
			mandantenTableUrl 		= "NO_MANDANT_URL";
			beraterFieldName		= null;
		    // beraterFieldName is null for navi, so in the loop below the berater item comes from
		    // getDataItem(null).
		    mandantenFieldName 		= "mandant"; 
		    bereichFieldName 		= null;
		    inventarStammTableName	= "Anlage.";
		    
		    // Liste der relevanten GDPdU-Tabellen, alle anderen Tabellen werden ignoriert
		    relevantTableList = new ArrayList<String>();
		    relevantTableList.add("Anlage");
		    relevantTableList.add("AnlagenAfabuch");
		}
		else {
			throw new RuntimeException("GDPdU-Import nicht für "+applId+" verfügbar.");
		}
		
		// Tabellen
		List<Element> tableList = root.getChild( "Media" ).getChildren( "Table" );
		
		if ( tableList.size() == 0 ) {
			throw new RuntimeException( "Keine Tabellen-Beschreibung vorhanden." );
		}
		
		// Mandantenstamm - Ermitteln seiner Mandanten-Nummer
		TableDescriptor mandantTD = null;
				
		if ( !"NO_MANDANT_URL".equals(mandantenTableUrl)){
			B2Protocol.protocol( 0, "Suche Mandentenstamm-URL: "+mandantenTableUrl );
			// Durchsuchen der Table-Tags
			for ( Element table : tableList )
			{
				// URL überprüfen
				B2Protocol.protocol( 0, "TableUrl: "+table.getChildText("URL") );
				// The mandant table is matched here without regard to case, but the exclusion
				// below compares case-sensitively. A URL that differs only in case would therefore
				// be read a second time as an ordinary table.
				if ( table.getChildText("URL").equalsIgnoreCase(mandantenTableUrl) )
				{
					mandantTD = new TableDescriptor(table, null, null);
					tableDescriptorList.put( mandantTD.getUrl(), mandantTD );
					break;
				}
			}
			
			if ( mandantTD == null ) {
				throw new RuntimeException("Mandantenstamm "+mandantenTableUrl+" nicht gefunden.");
			}
		}
		else
		{
			// The mandant number is given a fixed length of 3 characters.
			B2DataElementStringItem mandant = new B2DataElementStringItem(3);
			mandant.setFieldName(mandantenFieldName);
			mandant.setDbFieldName(mandantenFieldName);
			mandantTD = new TableDescriptor(mandantenTableUrl,mandant);
			tableDescriptorList.put( mandantTD.getUrl(), mandantTD );
		}

		// Alle anderen Tabellen durchsuchen
		for ( Element table : tableList )
		{
			// Bereits gefunden
			if ( !table.getChildText("URL").equals(mandantenTableUrl) )
			{
				B2DataElementItem mnr = mandantTD.getDataItem(mandantenFieldName);
				B2DataElementItem bnr = mandantTD.getDataItem(beraterFieldName);
				TableDescriptor tableDescriptor = new TableDescriptor(table, mnr, bnr );
				// The filter compares the descriptor name, not the URL, e.g. "InventarStamm".
				if ( relevantTableList == null || relevantTableList.contains(tableDescriptor.getName()) ) {
				    tableDescriptorList.put( tableDescriptor.getUrl(), tableDescriptor );
				}
			}
		}
	}
	
	public String getDataDir() { return dataDir; }
	
	public TableDescriptor getTableDescriptor(String url) { return tableDescriptorList.get(url); }
	
	public Collection<TableDescriptor> getTableDescriptors() { return tableDescriptorList.values(); }
	
	/**
	 * The list returned is a copy of the keys, so later changes to the map do not affect it.
	 */
	public String[] getTableUrlList() { return tableDescriptorList.keySet().toArray( new String[0] ); }
	
	/**
	 * @return the mandantenTableUrl
	 */
	public String getMandantenTableUrl() { return mandantenTableUrl; }
	
	/**	Technischer Feldname im Mandanten-Stamm
	 * @return Transformierter Name in der Datenbank
	 */
	public String getMandantFieldName() { return mandantenFieldName; }
	
	/** Berechneter Feldname im Mandanten-Stamm
	 * @return Transformierter Name für die Datenbank
	 */
	public String getBeraterFieldName() {  return beraterFieldName;}
	
	/** Berechneter Feldname im Mandanten-Stamm
	 * @return Transformierter Name für die Datenbank
	 */
	public String getBereichFieldName() {  return bereichFieldName; }
	
	/**
	 * @return the inventarStammTableName
	 */
	public String getInventarStammTableName() { return inventarStammTableName; }
}
