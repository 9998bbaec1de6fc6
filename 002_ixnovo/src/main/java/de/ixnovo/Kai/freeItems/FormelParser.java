package de.ixnovo.Kai.freeItems;

import de.ixnovo.Basics.B2Protocol;
import de.ixnovo.Basics.B2Utils;
import de.ixnovo.Basics.FormelException;
import de.ixnovo.Basics.FormelParserElement;
import de.ixnovo.DataItems.B2DataElementItem;
import de.ixnovo.DataItems.B2DataElementKeyItem;
import de.ixnovo.DataItems.B2DataElementStringItem;
import de.ixnovo.Kai.data.DtaInv;
import de.ixnovo.Kai.shared.exception.AnlbuException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.Vector;
import java.util.logging.Level;

/**
 * FormelParser-Schnittstelle. Neben den eigenen Formelfunktionen werden die
 * allgemeinen Formelfunktionen aus Basics mitgenommen. Die Formelvariablen
 * werden aus InventarDaten, oder aus UserDaten gespeist.
 * 
 */
public class FormelParser
{
    private HashMap<String,Object>      variables;
    private Vector<FreeItem>            formeln;
    private boolean                     isInComputeMode = false;
    private Hashtable<?,?>               parsedFormulas = new Hashtable<>();
    private long                        previousTask = 0L;

    /**
     * Initialiere die Formelverarbeitung mit Variablen, die "herum stehen". 
     * Beinhaltet die Freitexte, die keine Inventardaten als Quelle haben.
     * Die kriegen ein "#" davor, der User ein "@".
     * @param freeItems
     * @param userID
     * @throws FreeItemException
     */
    public void init( Map<String,? extends FreeItem> freeItems, String userID ) throws FreeItemException
    {
        variables = new HashMap<>();
        formeln = new Vector<>();
        isInComputeMode = false;
        // Clears the inventory context of the previous run before the variables are rebuilt, so no
        // earlier inventory leaks into formulas.
        InventarForFormel.removeInstance();
        LookupFunktions.initForThread(null);

        // UserID muss als 50x drin stehen...
        B2DataElementKeyItem item = new B2DataElementKeyItem(50);
        // The user id is kept in a 50-length key item, so formulas compare "@USER" as that item
        // type.
        item.fromExternalString(userID);
        variables.put("@USER", item );
        
        Iterator<String> it;
        if( freeItems != null )
        {
            it = freeItems.keySet().iterator();
            while( it.hasNext())
            {
                FreeItem fi = freeItems.get(it.next());
                // Formula items are stored in the variable table as parsed elements, so another
                // formula can reference "#name" and have it evaluated.
                if( fi.getKategorie().equals("Formel"))
                {
                    if( fi.getFormel().length() > 0 )
                    {
                        formeln.add( fi );
                        // Formel wird parametrisiert in die Variablentabelle aufgenommen.
                        try 
                        {
                            variables.put( "#"+fi.getName(), FormelParserElement.getInstance(fi.getFormel(),
                                new Class[] { de.ixnovo.Basics.FormelFunctions.class, FormelFunctions.class }, 
                                parsedFormulas));	
                        } 
                        catch( Exception e ) 
                        {
                            // A parse error stops init at the first bad formula and names that
                            // item.
                            throw new FreeItemException( fi, e.getMessage());
                        }
                    }
                    else // keine Formel: Items loeschen!
                    {
                        // Aber nicht bei AnlTabField! Sonst muessen wir die komplette Liste der Ergebnisse beachten...
                        if( !fi.getClass().equals(AnlTabField.class))
                            for( B2DataElementItem formelItem : fi.dataItem ) 
                                formelItem.fromExternalString("");                        

                        // The item is still registered so references to "#name" resolve to its
                        // empty value.
                        variables.put( "#"+fi.getName(),fi.getDataItem()); // statische Werte sind auch erst mal Variablen.
                    }
                }
                else if( fi.getKategorie().equals("Werte2") && fi.getFormel().length() > 0 )
                {
                    formeln.add( fi );
                    // Datenwert wird in die Variablentabelle aufgenommen.
                    variables.put( "#"+fi.getName(), fi.getDataItem());
                }
                else if( fi.getDataType().equals("Multi"))
                {
                    // fuer Multi-Felder mache ich ein Array...
                    B2DataElementStringItem[]
                        items = new B2DataElementStringItem[fi.getDataItemCount()];
                    // Every item of a Multi field must be a B2DataElementStringItem, or the cast
                    // throws ClassCastException.
                    for( int i = 0; i < fi.getDataItemCount(); i++ )
                        items[i] = (B2DataElementStringItem) fi.getDataItem(i);
                    variables.put( "#"+fi.getName(), items );                
                }
                else
                    variables.put( "#"+fi.getName(), fi.getDataItem());
            }
        }
    }
    
    
    /**
     * Initalisiere die Formelverarbeitung mit Inventardaten als Quelle und, 
     * wenn vorhanden, benutzerdefinierten Freitexten in einem speziellen
     * Format.
     * @param inv
     * @param freeItems
     * @param userID
     * @throws FreeItemException
     */
    public void init( DtaInv inv, Map<String,? extends FreeItem> freeItems, String userID ) throws FreeItemException
    {
        // Runs first because it resets the variable table; the "@" inventory entries are added
        // afterward.
        init( freeItems, userID );
        if( inv != null )
        {
            // init der Schnittstelle zu Formelfunktionen auf aktuelle Inventarnummer...
            InventarForFormel.getInstance().init( inv );

            // alle Inventardaten ein "@" davor. genormt.
            variables.put("@MANDANT",inv.pKey.manHH.mandant);
            variables.put("@BUCKR",inv.pKey.manHH.haushalt);
            variables.put("@INVNUM",inv.pKey.nummer);
            variables.put("@BEZ",inv.data.bez);
            variables.put("@BES",inv.data.beschreib);
            variables.put("@MENGE",inv.data.menge);
            variables.put("@EINHEIT",inv.data.einheit);
            variables.put("@ZUDAT",inv.data.datumZugang);
            variables.put("@ABDAT",inv.data.datumAbgang);
            variables.put("@STATUS",inv.data.kzAbgang);
            variables.put("@TYP",inv.data.hauptTyp);
            variables.put("@UTYP",inv.data.unterTyp);
            variables.put("@GEB",inv.data.gebaeude);
            variables.put("@ETA",inv.data.etage);
            variables.put("@RAU",inv.data.raum);
            // STANDORT1 to 3 are aliases of GEB, ETA and RAU and point to the same items.
            variables.put("@STANDORT1",inv.data.gebaeude);
            variables.put("@STANDORT2",inv.data.etage);
            variables.put("@STANDORT3",inv.data.raum);
            variables.put("@VORLAGE",inv.data.invMuster);
            variables.put("@ORGEINH",inv.data.orgEinheit);
            variables.put("@UEINH",inv.data.bereich);
            variables.put("@APPLID",inv.data.applid);
            variables.put("@ANLKEY",inv.data.anlkey);
            variables.put("@NZUO",inv.data.noaAnlBu);
            variables.put("@ISKOPPEL",inv.data.iskoppelnummer);
            variables.put("@ABGRUND",inv.data.grundabgang);
            variables.put("@FREMDSL",inv.data.fremdschluessel);
            variables.put("@INVENTUR",inv.data.abinummer);
            variables.put("@LIDAT",inv.data.datumLetzteInventur);
            variables.put("@ERDAT",inv.data.datumErfassung);
            variables.put("@STDAT",inv.data.datumStatusAenderung);
            variables.put("@STUID",inv.data.useridStatusAenderung);
            
            // AnlBu: Anlagenschluessel je nach Anwendung in zwei Teile zerlegen
            String[] oldAnlBuValue = FormelParser.convertAnlKey2AnlBu(inv.data.applid.toString().trim(), inv.data.anlkey.toString().trim() );
            variables.put("@ANLBU1",oldAnlBuValue[0]);
            variables.put("@ANLBU2",oldAnlBuValue[1]);
            
            variables.put("@ABKZ",inv.data.kzAbgang);
            variables.put("@BEREICH",inv.data.bereich);
        }
    }

    
    /**
     * Initialisiere die Formelverarbeitung im Kontext der Services: Benutzer, Buchungskreis und
     * (wenn gesetzt) Inventargut kommen aus formelFunctions; ohne Inventargut stehen Mandant und
     * Buchungskreis fuer die Lookup-Funktionen bereit. Die Lookup-Funktionen lesen ueber
     * formelFunctions.
     * @param freeItems
     * @param formelFunctions
     * @throws FreeItemException
     */
    public void init( Map<String,? extends FreeItem> freeItems, FormelFunctions formelFunctions ) throws FreeItemException
    {
        DtaInv inv = formelFunctions.getInv();
        if( inv == null && formelFunctions.getBuckr() != null )
        {
            inv = new DtaInv();
            inv.pKey.manHH.mandant.fromExternalString(formelFunctions.getBuckr().getMandant());
            inv.pKey.manHH.haushalt.fromExternalString(formelFunctions.getBuckr().getBuckr());
        }
        init( inv, freeItems, formelFunctions.getUserID() );
        LookupFunktions.initForThread( formelFunctions );
    }

    
    /**
     * Setze eine Formel-Variable; der Schluessel wird in Grossbuchstaben abgelegt.
     * @param key
     * @param value
     */
    public void putVariable( String key, Object value )
    {
        // Keys are upper-cased so formulas can reference variables regardless of case; the key
        // must not be null.
        variables.put( key.toUpperCase(), value );
    }
    
    
    /**
     * Berechnet alle Formeln.
     * 
     * @param stopOnFirstError	Wenn dieses Flag gesetzt ist, wird die Berechnung nach
     * 				dem ersten Formelfehler abgebrochen.
     * @return	Liste mit Formelfehlern. Wenn eine Liste ohne Inhalt zurueckkommt: alles hat geklappt.
     * @throws FreeItemException
     */
    public List<String> computeAllFormeln( boolean stopOnFirstError ) throws FreeItemException
    {
    	// Null means init was never called; callers must tell this apart from an empty list, which
    	// means every formula succeeded.
    	if( formeln == null )
    		return null; // liste wurde noch gar nicht angelegt!
    	
    	// Guards against re-entry: a formula function that triggers another computation returns
    	// null here instead of recursing; the finally block always clears the flag.
    	if( isInComputeMode )
    		return null; // bin bereits am rechnen...
    	
        // A TreeSet keeps the error messages sorted and drops identical duplicates.
        Set<String> result = new TreeSet<>();

    	// Formelausfuehrung "benchmarken"
    	B2Protocol.getInstance().startTimer( Level.INFO, "Compute" );
    	try 
    	{
    		isInComputeMode = true;
    		
    		// eindeutige Task-Kennung: auf einen neuen Zeitstempel warten
    		long task = System.currentTimeMillis();
    		while( task == previousTask )
    			task = System.currentTimeMillis();
    		previousTask = task;
    		
	        for( int i = 0; i < formeln.size(); i++ ) 
	        {
                FreeItem fi = formeln.get(i);
	            try 
	            {
	                FormelParserElement fpe =
                        FormelParserElement.getInstance(fi.getFormel(),
	                        new Class[] { de.ixnovo.Basics.FormelFunctions.class,
	                                          FormelFunctions.class }, parsedFormulas);
	                
	                fpe.compute( variables, task );
                    
	                if( fi.getKategorie().equals("Werte2"))
	                {
                        Object fiResult = fpe.asNativeValue();
                        
                        if( fiResult instanceof Map )
                        {
                            fi.setWerteVorrat(fiResult);
                        }
                        else if( fiResult instanceof String )
                        {
                            // The limit -1 keeps trailing empty entries, so "a;b;" gives three
                            // values, the last one empty.
                            fi.setWerteVorrat( fiResult.toString().split(";",-1));
                        }
                        else if( fiResult == null )
                        {   
                            // A null result sets an empty value list; any other result type leaves
                            // the value list unchanged.
                            fi.setWerteVorrat("");
                        }
	                }
	                else 
	                {
	                    if( fi.getDataType().equals("Multi"))
	                    {
	                        // Multi-Feld: Ergebnis ueber ein String-Item in der Laenge des aktuellen Werts uebernehmen
	                        B2DataElementStringItem
	                        	temp = new B2DataElementStringItem(fi.getStringValue().length());
	                        fpe.putResultInto( temp );
	                        fi.setStringValue( temp.toExternalString());
	                    }
	                    else
	                    {
		                    // Zahlen-Feld kann nur Zahl-Formel-Ergebnis aufnehmen!
		                    if( fi.getDataType().equals("Zahlen") && fpe.getResultDataType() != 'N' )
		                        throw new Exception( fi.getName()+": Zahl-Feld kann keine Text-Werte verarbeiten.");
		                    
		                    fpe.putResultInto( fi.getDataItem());
	                    }
	                }
	            }
	            catch( Exception e ) 
	            {
                    Throwable t = B2Utils.getCause(e);
	                // The stack trace is logged only when the protocol level is finer than INFO;
	                // the message always goes into the result.
	                if( B2Protocol.getInstance().getLevel().intValue() < Level.INFO.intValue())
	                    B2Protocol.getInstance().error(e);
	                result.add( fi.getName()+": "+e.getMessage());
	                // A return code of 77 from an AnlbuException aborts the whole run even when
	                // stopOnFirstError is false; all other errors are only collected.
	                if( stopOnFirstError || (t instanceof AnlbuException && ((AnlbuException)t).getReturnCode() == 77) )
	                {
                        if( t instanceof FormelException )
                        {
                            // The variable name carries a one-character prefix ("#" or "@"), cut
                            // off here so it can be matched against the plain FreeItem names.
                            String variable = ((FormelException)t).getVariable().substring(1);
                            for( FreeItem actFreeItem : formeln)
                            {
                                // If the failing variable is itself a formula item, that item is
                                // reported as the cause instead of the formula that referenced it.
                                if( variable.equalsIgnoreCase(actFreeItem.getName()))
                                    throw new FreeItemException( actFreeItem, t);
                            }
                            throw new FreeItemException( fi, t);
                        }
	                    throw new FreeItemException( fi, t);
	                }
	            }
	        }
    	}
        finally
        {
            isInComputeMode = false;
            B2Protocol.getInstance().stopTimer( Level.INFO, "Compute" );
        }
        
        return new ArrayList<>( result );
    }
    
    
    /**
     * Ueberpruefung einer Formel. Hierzu muss man nur einen FormelParser
     * trullern: In diesem werden die FP-Elemente aufgebaut und werden 
     * bei Fehlern so lange eine Exception schmeissen, bis sie repariert sind.
     * freeItems ist eine Map aller dzt. angelegten Freitexte
     * newFi ist (optional) ein spezieller Freitext, der gerade geaendert
     * oder neu angelegt wird. Die Methode prueft nur, ob die Formel machbar ist.
     * @param newFi
     * @param freeItems
     * @param userID
     * @param dtaInv
     * @throws FreeItemException
     */
    public static void checkFormel( FreeItem newFi, Map<String,FreeItem> freeItems, String userID, DtaInv dtaInv ) throws FreeItemException
    {
        // completeList gefuellt mit den vorhandenen Freitexten...
        Map<String,FreeItem> completedItems = new java.util.TreeMap<>();
        // The TreeMap copy leaves the caller's map unchanged; a newFi with an existing name
        // replaces that entry.
        completedItems.putAll(freeItems);        
        // ...und dem neuen (oder veraenderten) Freitext
        if( newFi != null )
            completedItems.put( newFi.getName(), newFi );
        
        FormelParser fp = new FormelParser();
        fp.init( dtaInv, completedItems, userID );
        // stopOnFirstError is true, so the first invalid formula throws a FreeItemException
        // instead of being collected.
        fp.computeAllFormeln( true );
    }
    
    
    /**
     * Ueberpruefung einer Formel wie checkFormel(newFi, freeItems, userID, dtaInv), im Kontext
     * der Services und mit weiteren Variablen (z. B. "@BARCODE" der Etiketten).
     * @param newFi
     * @param freeItems
     * @param variables weitere Variablen oder null
     * @param formelFunctions
     * @throws FreeItemException
     */
    public static void checkFormel( FreeItem newFi, Map<String,FreeItem> freeItems, Map<String,Object> variables, FormelFunctions formelFunctions ) throws FreeItemException
    {
        Map<String,FreeItem> completedItems = new java.util.TreeMap<>();
        completedItems.putAll(freeItems);        
        if( newFi != null )
            completedItems.put( newFi.getName(), newFi );
        
        FormelParser fp = new FormelParser();
        fp.init( completedItems, formelFunctions );
        if( variables != null )
            for( Map.Entry<String,Object> entry : variables.entrySet() )
                fp.putVariable( entry.getKey(), entry.getValue() );
        fp.computeAllFormeln( true );
    }
    
    
    /**
     * Returns two parts; both stay "" if the key is too short for the application's layout.
     * Unknown applids return the whole key in part 0.
     */
    public static String[] convertAnlKey2AnlBu( String applid, String anlkey )
    {
        String[] result = { "", "" };
        
        if( applid.equalsIgnoreCase("DAVA"))
        {
            // DAVA: everything after position 12 goes into part 0, e.g. a 15-character key gives
            // its last 3 characters.
            if( anlkey.length() > 12 )
                result[0] = anlkey.substring(12);
        }
        else if( applid.equalsIgnoreCase("KIRP"))
        {
            if( anlkey.length() >= 18 )
            {
                // KIRP: characters 6 to 17 (12 chars) form part 0, and any rest goes into part 1.
                result[0] = anlkey.substring(6,18);
                if( anlkey.length() > 18 )
                    result[1] = anlkey.substring(18);
            }
        }
        else if( applid.equalsIgnoreCase("KOMV"))
        {
            if( anlkey.length() >= 14 )
            {
                // KOMV: the first 14 characters form part 0.
                result[0] = anlkey.substring(0,14);
                if( anlkey.length() > 14 )
                    result[1] = anlkey.substring(14);
            }
        }
        else if( applid.equalsIgnoreCase("SAPA") || applid.equalsIgnoreCase("SAPB"))
        {
            if( anlkey.length() >= 27 )
            {
	            // SAPA/SAPB: characters 7 to 26 (20 chars) form part 0.
	            result[0] = anlkey.substring(7,27);
	            if( anlkey.length() > 27 )
	            {
	                result[1] = anlkey.substring(27);
	            }
            }
        }
        else if( applid.equalsIgnoreCase("VMTO"))
        {
            if( anlkey.length() >= 20 )
            {
	            result[0] = anlkey.substring(8,20);
	            if( anlkey.length() > 20 )
	            {
	                // VMTO: part 1 is capped at 5 characters; a 30-character key gives characters
	                // 20 to 24.
	                result[1] = anlkey.substring(20,Math.min(25, anlkey.length()));
	            }
            }
        }
        else
            result[0] = anlkey;
        
        return result;
    }

}
