package de.ixnovo.Kai.client.freeitemsdef;

import de.ixnovo.DataItems.B2DataElementItem;
import de.ixnovo.DataItems.B2DataElementNumericItem;
import de.ixnovo.Kai.MessageFactory;
import de.ixnovo.Kai.Methods;
import de.ixnovo.Kai.cache.CacheManager;
import de.ixnovo.Kai.cache.FreeItemCache;
import de.ixnovo.Kai.cache.HTypenCache;
import de.ixnovo.Kai.cache.KeyConverter;
import de.ixnovo.Kai.cache.RubrikCache;
import de.ixnovo.Kai.cache.UTypenCache;
import de.ixnovo.Kai.cache.cacheFilter.CacheFilterModes;
import de.ixnovo.Kai.client.DialogController;
import de.ixnovo.Kai.data.DtaFreeItem;
import de.ixnovo.Kai.data.DtaFreeItemErw;
import de.ixnovo.Kai.data.DtaFreeItemPKey;
import de.ixnovo.Kai.data.DtaHType;
import de.ixnovo.Kai.data.DtaInv;
import de.ixnovo.Kai.data.DtaMandantPKey;
import de.ixnovo.Kai.data.DtaRubrik;
import de.ixnovo.Kai.data.DtaUType;
import de.ixnovo.Kai.freeItems.FreeItem;
import de.ixnovo.halloServer.messages.B3MessageGetRequest;
import de.ixnovo.halloServer.messages.B3MessageGetResponse;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

public class FidMethods
{
	/**
	 * Returns a {@link TreeMap} with all free items for the datums provided.
	 *
	 * @param cacheManager CacheManager
	 * @param mandant      MandantID
	 * @param bucKr        Bucharbkreis
	 * @param haupttyp     HauptTypID
	 * @param untertyp     UnterTypID
	 * @param rubrik       Rubrik (Optional)
	 * @param cacheFilterModes {@link CacheFilterModes}
	 */
	public static TreeMap<String, DtaFreeItem> getFreeItemsDef( CacheManager cacheManager, String mandant, String bucKr, String haupttyp, String untertyp, String rubrik, CacheFilterModes... cacheFilterModes )
	{
		// Lookups go from general to specific; because later putAll calls replace equal keys, a
		// subtype definition overrides a main-type one, which overrides a general one.
		FreeItemCache freeItemCache = cacheManager.get( FreeItemCache.class );

		TreeMap<String, DtaFreeItem> m = new TreeMap<>();

		// Allgemeine FreieFelder
		m.putAll( freeItemCache.getAll( KeyConverter.getUTypeKey( KeyConverter.getMandantKey( mandant, bucKr ), "   ", "   " ), cacheFilterModes ) );

		// A blank main type limits the result to general fields; the subtype is only consulted
		// when a main type is given.
		if( haupttyp.trim().length() > 0 )
		{
			// FreieFelder für den Haupttyp
			m.putAll( freeItemCache.getAll( KeyConverter.getUTypeKey( KeyConverter.getMandantKey( mandant, bucKr ), haupttyp, "   " ), cacheFilterModes ) );

			if( untertyp.trim().length() > 0 )
			{
				// FreieFelder für den Untertyp
				m.putAll( freeItemCache.getAll( KeyConverter.getUTypeKey( KeyConverter.getMandantKey( mandant, bucKr ), haupttyp, untertyp ), cacheFilterModes ) );
			}
		}

		// Wenn nach einer speziellen Rubrik gesucht wird, werden nur deren Felder
		// akzeptiert. Ansonsten werden alle Felder genommen, die NICHT
		// Bewegungsfelder sind.
		TreeMap<String, DtaFreeItem> result = new TreeMap<>();
		for( Map.Entry<String, DtaFreeItem> e : m.entrySet() )
		{
			DtaRubrik dtaRubrik = cacheManager.get( RubrikCache.class ).get( KeyConverter.getRubrikKey( ( e.getValue() ) ) );
			// Free items whose rubric is not in the cache are never returned.
			if( dtaRubrik == null )
				continue;

			// With rubrik null only non-movement fields are kept; with a rubric given only its
			// fields are kept, movement or not.
			if( rubrik == null && dtaRubrik.data.bewegung.isFalse() )
				result.put( e.getKey(), e.getValue() );
			else if( rubrik != null && dtaRubrik.pKey.rubrik.toString().equals( rubrik ) )
				result.put( e.getKey(), e.getValue() );
		}

		return result;
	}

	/**
	 * Creates a {@link TreeMap} with {@link FreeItem}s for the datums provided
	 *
	 * @param mandant  MandantID
	 * @param bucKr    Bucharbkreis
	 * @param haupttyp HauptTypID
	 * @param untertyp UnterTypID
	 * @param rubrik   Rubrik
	 * @param cacheFilterModes 
	 * @throws Exception
	 */
	public static TreeMap<String, FreeItem> createFreeItems( CacheManager cacheManager, String mandant, String bucKr, String haupttyp, String untertyp, String rubrik, CacheFilterModes... cacheFilterModes ) throws Exception
	{
		return createFreeItems( cacheManager, mandant, bucKr, haupttyp, untertyp, rubrik, false, cacheFilterModes );
	}

	/**
	 * Creates a {@link TreeMap} with {@link FreeItem}s for the datums provided
	 *
	 * @param mandant            MandantID
	 * @param bucKr              Bucharbkreis
	 * @param haupttyp           HauptTypID
	 * @param untertyp           UnterTypID
	 * @param rubrik             Rubrik
	 * @param onlyTemplateFields
	 * @param cacheFilterModes   
	 * @throws Exception
	 */
	private static TreeMap<String, FreeItem> createFreeItems( CacheManager cacheManager, String mandant, String bucKr, String haupttyp, String untertyp, String rubrik, boolean onlyTemplateFields, CacheFilterModes... cacheFilterModes ) throws Exception
	{
		TreeMap<String, FreeItem> m = new TreeMap<>();
		Map<String, DtaFreeItem> fiDefMap = FidMethods.getFreeItemsDef( cacheManager, mandant, bucKr, haupttyp, untertyp, rubrik, cacheFilterModes );

		// FreieFelder in FreeItems umwandeln und damit Container und XML-Konvertierung
		// vornehmen.
		for( DtaFreeItem dfi : fiDefMap.values() )
		{
			// Only musterflag "N" is excluded, so any other flag value counts as a template field.
			if( onlyTemplateFields && dfi.data.musterflag.toString().equals( "N" ) )
				// Falls nur Mustervorlagenfelder gefordert sind, werden alle FreeItemsDef verworfen, die nicht Mustervorlage sind.
				continue;

			FreeItem fi = new FreeItem( dfi );
			m.put( fi.getName(), fi );
		}
		return m;
	}

	/**
	 * Creates a Map of {@link FreeItem}s for the invoice provided, filled with the
	 * values stored in the invoice.
	 *
	 * @param inv          {@link DtaInv}
	 * @param cacheManager {@link CacheManager}
	 * @param rubrik       Rubrik
	 * @return Map of {@link FreeItem}s
	 * @throws Exception
	 */
	public static Map<String, FreeItem> getFreeItems( CacheManager cacheManager, DtaInv inv, String rubrik ) throws Exception
	{
		TreeMap<String, FreeItem> result = createFreeItems(
				cacheManager,
				inv.pKey.manHH.mandant.toString(),
				inv.pKey.manHH.haushalt.toString(),
				inv.data.hauptTyp.toString(),
				inv.data.unterTyp.toString(),
				rubrik,
				Methods.isInTemplateRange( inv.pKey.nummer.toString() ) );

		// Die in der Invoice gespeicherten Werte den FreeItems zuweisen
		FreeItem.xmlStringToFreeItems( inv.data.freeItemsData.toString(), result );

		return result;
	}

	/**
	 *
	 * @param fiMap    Das Map der FreeItems.
	 */
	public static Map<String, FreeItem> removeEmptyFreeItems( Map<String, FreeItem> fiMap )
	{
		// Aus der Map dann alle Einträge ohne Daten entfernen.
		Map<String, FreeItem> result = new HashMap<>();
		for( Map.Entry<String, FreeItem> entry : fiMap.entrySet() )
		{
			FreeItem fi = entry.getValue();
			B2DataElementItem item = fi.getDataItem();
			// Empty items and numeric items holding zero are both treated as unset and dropped.
			if( item.isContentEmpty() )
			{
				continue;
			}

			if( (Object) item instanceof B2DataElementNumericItem )
			{
				if( ( (B2DataElementNumericItem) (Object) item ).isContentZero() )
					continue;
			}

			result.put( entry.getKey(), fi );
		}
		return result;
	}

	/**
	 *
	 * @param inv   {@link DtaInv}
	 * @param fiMap Map aller für den Invoice relevanten FreeItemsDef
	 * @throws Exception
	 */
	public static Map<String, FreeItem> sortAndFilterFreeItems(DtaInv inv, Map<String, FreeItem> fiMap) throws Exception
	{
		Map<String, FreeItem> result = new TreeMap<>();
		for( FreeItem fi : fiMap.values() )
		{
			DtaRubrik dtaRubrik = DialogController.getInstance().cacheManager.get( RubrikCache.class ).get( KeyConverter.getRubrikKey( inv.pKey.manHH, fi.getRubrik() ) );
			// Fields whose rubric is not visible to the current user for this invoice are left
			// out.
			if( !Methods.isRubrikSichtbar2( dtaRubrik, inv, fiMap, DialogController.getInstance().user.getUserID() ) )
				continue;

			StringBuffer sb = new StringBuffer();
			sb.append( Methods.getRubrikSortKey( dtaRubrik, "Position" ) );
	
			// Position is zero-padded to three digits so text order matches numeric order, e.g. 7
			// gives "007"; position 0 gives "999" and sorts last in its rubric. Positions over 999
			// are appended unpadded.
			if( fi.getPosition() == 0 )
				sb.append( "999" );
			else if( fi.getPosition() < 10 )
				sb.append( "00" + fi.getPosition() );
			else if( fi.getPosition() < 100 )
				sb.append( "0" + fi.getPosition() );
			else
				sb.append( fi.getPosition() );

			// The name is appended so fields sharing a rubric and position still get distinct
			// keys.
			sb.append( fi.getName() );

			result.put( sb.toString(), fi );
		}
		return result;
	}

	/**
	 * Fügt alle suchtechnisch relevanten Felder eines Freie Felder Records ineiner größeren String zusammen,
	 * so dass anschliessend nur noch ein contains() notwendig ist. Der String wird in Großbuchstaben geliefert.
	 *
	 * @param dtaFid Der Freie Felder Record.
	 * @return Der String.
	 */
	public static String getFilterText( DtaFreeItem dtaFid )
	{
		StringBuffer sb = new StringBuffer();
		sb.append( dtaFid.pKey.name.toString().trim() );
		sb.append( "|" ).append( dtaFid.data.bezeichnung.toString().trim() );
		sb.append( "|" ).append( dtaFid.data.datatyp.toString().trim() );
		if( !dtaFid.data.len.isContentZero() )
			sb.append( " " ).append( dtaFid.data.len.toString().trim() );
		if( !dtaFid.data.scale.isContentZero() )
			sb.append( " " ).append( dtaFid.data.scale.toString().trim() );
		if( !dtaFid.data.dateformat.isContentEmpty() )
			sb.append( " " ).append( dtaFid.data.dateformat.toString().trim() );
		sb.append( "|" ).append( dtaFid.data.formel.toString().trim() );
		sb.append( "|" ).append( dtaFid.data.werte.toString().trim() );
		sb.append( "|" ).append( dtaFid.data.kategorie.toString().trim() );
		sb.append( "|" ).append( dtaFid.data.rubrik.toString().trim() );
		// Upper-cased so a search term can be matched with a plain contains() after upper-casing
		// it too.
		return sb.toString().toUpperCase();
    }

	public static String getSortKey( DtaFreeItem dtaFreeItem, String sortType )
	{
		StringBuffer sortKey = new StringBuffer();

		if( dtaFreeItem != null )
		{
			DtaRubrik dtaRubrik = DialogController.getInstance().cacheManager.get( RubrikCache.class ).get( KeyConverter.getRubrikKey( dtaFreeItem ) );
			sortKey.append( Methods.getRubrikSortKey( dtaRubrik, "Position" ) );

			String position = dtaFreeItem.data.pos.toString();
			String name = dtaFreeItem.pKey.name.toString();
			String bezeichnung = dtaFreeItem.data.bezeichnung.toString();

			/*
			 * Positionskey NUR wenn Position als Sortierung ausgewählt UND echte Position vorhanden,
			 * ansonsten wird "XXX" eingefügt, damit Felder ohne Positionsnummer hinter den
			 * positionierten Feldern einsortiert werden.
			 */
			if( sortType.equals( "Position" ) )
			{
				// A zero position gets "XXX", which sorts after digits, placing unpositioned
				// fields behind positioned ones.
				if( dtaFreeItem.data.pos.isContentZero() )
				{
					sortKey.append( "XXX" );
				}
				else
				{
					sortKey.append( position );
				}
				sortKey.append( name );
			}

			else if( sortType.equals( "Name" ) )
			{
				sortKey.append( name );
			}

			else if( sortType.equals( "Bezeichnung" ) )
			{
				sortKey.append( bezeichnung );
				sortKey.append( name );
			}

			// Household and type codes end the key so the same field defined on several types does
			// not collide.
			sortKey.append( dtaFreeItem.pKey.typeKey.hauptTypeKey.manHH.haushalt.toString() );
			sortKey.append( dtaFreeItem.pKey.typeKey.hauptTypeKey.haupttyp.toString() );
			sortKey.append( dtaFreeItem.pKey.typeKey.untertyp.toString() );
		}

		return sortKey.toString();
	}

	public static TreeMap<String, DtaFreeItem> getAllFreeItemsDef( DtaMandantPKey manHH, CacheFilterModes... cacheFilterModes )
	{
		FreeItemCache freeItemCache = DialogController.getInstance().cacheManager.get( FreeItemCache.class );

		TreeMap<String, DtaFreeItem> result = new TreeMap<>();

		// Allgemeine FreieFelder
		result.putAll( freeItemCache.getAll( KeyConverter.getUTypeKey( manHH, "   ", "   " ), cacheFilterModes ) );

		Map<String, DtaHType> htmap = DialogController.getInstance().cacheManager.get( HTypenCache.class ).getAll( manHH, cacheFilterModes );
		for( DtaHType dtaHType : htmap.values() )
		{
			// FreieFelder für den Haupttyp
			result.putAll( freeItemCache.getAll( KeyConverter.getUTypeKey( manHH, dtaHType.pKey.haupttyp.toString(), "   " ), cacheFilterModes ) );

			Map<String, DtaUType> utmap = DialogController.getInstance().cacheManager.get( UTypenCache.class ).getAll( dtaHType.pKey, manHH.getBucKr(), cacheFilterModes );
			for( DtaUType dtaUType : utmap.values() )
			{
				// FreieFelder für den Untertyp
				result.putAll( freeItemCache.getAll( KeyConverter.getUTypeKey( manHH, dtaUType.pKey.hauptTypeKey.haupttyp.toString(), dtaUType.pKey.untertyp.toString() ), cacheFilterModes ) );
			}
		}

		return result;
	}

	public static DtaFreeItemErw getExtendedDaten( DtaFreeItemPKey pKey )
	{
		DialogController dc = DialogController.getInstance();
		DtaFreeItemErw result = new DtaFreeItemErw();

		B3MessageGetRequest req = MessageFactory.newGetReq( MessageFactory.getFreeItemErwReq );
		B3MessageGetResponse resp = MessageFactory.newGetResp( MessageFactory.getFreeItemErwResp );

		req.pKey.copyFrom( pKey );

		// Any nonzero return code aborts with the server message instead of returning partial
		// data.
		int rc = dc.con.anfragen3( "FDEGET", "IANZ", req, resp );
		if( rc != 0 )
			throw new RuntimeException( dc.con.getMessage() );

		result.pKey.copyFrom( pKey );
		result.data.copyFrom( resp.data );

		return result;
	}
}
