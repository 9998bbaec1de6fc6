/*
 * Builds the rubric selection for a filter dialog. When its context opens, it gathers the rubrics
 * that free item definitions reference and keeps only movement or non-movement rubrics, to match
 * the calling filter. It then sorts them by position and splits them into two display columns. The
 * selection map starts with every listed rubric checked; isDruckRubrik and setDruckRubrik read and
 * change it, and handleContext closes the context on any action.
 */
package de.ixnovo.Kai.client.filter;

import de.ixnovo.Basics.B2Protocol;
import de.ixnovo.DataItems.B2DataItem;
import de.ixnovo.Kai.cache.RubrikCache;
import de.ixnovo.Kai.cache.cacheFilter.CacheFilterModes;
import de.ixnovo.Kai.client.DialogController;
import de.ixnovo.Kai.client.SubCtrl;
import de.ixnovo.Kai.client.freeitemsdef.FidMethods;
import de.ixnovo.Kai.data.DtaFreeItem;
import de.ixnovo.Kai.data.DtaInv;
import de.ixnovo.Kai.data.DtaRubrik;
import de.ixnovo.Kai.utils.comparator.RubrikComparator;
import de.ixnovo.ScreenItems2.B2Action;
import de.ixnovo.ScreenItems2.B2ActionQueue;
import de.ixnovo.ScreenItems2.B2DialogContext;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.Stack;
import java.util.TreeSet;

import org.springframework.stereotype.Component;

@Component
public class CtrlRubrikAuswahl extends SubCtrl
{
	public CtrlRubrikAuswahl()
	{
		super( ContextRubrikAuswahl.class );
	}

	public void onInitContext( String opecod,
	                           B2DialogContext oldcontext,
	                           B2DialogContext newContext )
	{
		if( newContext instanceof ContextRubrikAuswahl )
		{
			// The previous context must be a ContextXmlFilter; the filter counts as a movement
			// filter when its class name ends in "Bewegung", and that flag decides which rubrics
			// qualify and what an empty result does.
			boolean filterIsBewegung = ((ContextXmlFilter) oldcontext).filterCtrl.getFilter().getClass().getName().endsWith( "Bewegung" );
			ContextRubrikAuswahl contextRubrikauswahl = (ContextRubrikAuswahl) newContext;
			contextRubrikauswahl.rubrikList = dc.cacheManager.get( RubrikCache.class ).getAll( dc.user.getManHH(), CacheFilterModes.EXTENDEDVIEW );

			// Auswahlliste befüllen in sortierter Reihenfolge
			Set<DtaRubrik> sortedRubrikList = new TreeSet<>( new RubrikComparator( "Position" ) );

			// Es darf nur Rubriken geben, die in FreeItemsDef vorkommen! 
			// Daher Liste der Rubriken aus FreeItemsDef ermiteln. 
			try
			{
				DtaInv dummyInv = new DtaInv();
				dummyInv.pKey.manHH.copyFrom( dc.user.getManHH() );
				// A rubric referenced by several free items is kept once, because the TreeSet
				// drops entries its position comparator treats as equal; a rubric code missing at
				// getBucKr() level falls back to the "0000" entry of the mandant.
				for( DtaFreeItem dtaFreeItem : FidMethods.getAllFreeItemsDef( DialogController.getInstance().user.getManHH(), CacheFilterModes.EXTENDEDVIEW ).values() )
				{
					// Versuchen die Rubrikbezeichnung auf Bucharbkreis Ebene zu finden, ...
					DtaRubrik dtaRubrik = contextRubrikauswahl.rubrikList.get( dtaFreeItem.pKey.getMandant() + dtaFreeItem.pKey.getBucKr() + dtaFreeItem.data.rubrik.getContent() );
					// Falls nicht gefunden, auf Mandantenebene suchen
					if( dtaRubrik == null )
						dtaRubrik = contextRubrikauswahl.rubrikList.get( dtaFreeItem.pKey.getMandant() + "0000" + dtaFreeItem.data.rubrik.getContent() );

					if( dtaRubrik != null )
					{
						// Keeps the rubric only when its movement flag equals filterIsBewegung.
						if( (dtaRubrik.data.bewegung.getContent() && filterIsBewegung) || (!dtaRubrik.data.bewegung.getContent() && !filterIsBewegung) )
						{
							sortedRubrikList.add( dtaRubrik );
						}
					}
				}
			}
			catch( Exception e )
			{
				// Any failure while reading the definitions is logged and rethrown unchecked,
				// which aborts the initialisation.
				B2Protocol.getInstance().error( e );
				throw new RuntimeException( e );
			}

			// With no rubric left, a movement filter closes this context and reports that no
			// movement data exists, while any other filter runs the EXP action on it; the column
			// split below then runs on the empty set.
			if( sortedRubrikList.size() == 0 )
			{
				if( filterIsBewegung )
				{
					contextRubrikauswahl.getWindow().popContext();
					throw new RuntimeException( "Keine Bewegungsdaten vorhanden." );
				}
				else
				{
					B2ActionQueue.getInstance().addAndExecute( new B2Action( contextRubrikauswahl, "EXP", null ) );
				}
			}
			
			int index = 0;
			int halfSize = 0;
			// With five or fewer rubrics halfSize stays 0, so all of them land in
			// availableRubriken2; with seven, 7/2 = 3 plus 1 for the odd size puts 4 in the first
			// column and 3 in the second.
			if( sortedRubrikList.size() > 5 )
			{
				halfSize = sortedRubrikList.size() / 2;
				if( (sortedRubrikList.size() % 2) != 0 )
					halfSize += 1;
			}
			contextRubrikauswahl.selectedRubrikMap = new HashMap<>();
			contextRubrikauswahl.availableRubriken1 = new LinkedHashSet<>();
			contextRubrikauswahl.availableRubriken2 = new LinkedHashSet<>();
			for( DtaRubrik dtaRubrik : sortedRubrikList )
			{
				index++;
				if( index > halfSize )
				{
					contextRubrikauswahl.availableRubriken2.add( dtaRubrik );
					// Every listed rubric starts out selected, keyed by getBucKr() plus rubric
					// code, the same key isDruckRubrik uses.
					contextRubrikauswahl.selectedRubrikMap.put( dtaRubrik.pKey.getBucKr() + dtaRubrik.pKey.rubrik.getContent(), dtaRubrik );
				}
				else
				{
					contextRubrikauswahl.availableRubriken1.add( dtaRubrik );
					contextRubrikauswahl.selectedRubrikMap.put( dtaRubrik.pKey.getBucKr() + dtaRubrik.pKey.rubrik.getContent(), dtaRubrik );
				}
			}
		}
	}

	public void onUpdateContext( String opecod,
	                             B2DialogContext oldContext,
	                             B2DialogContext newContext ) throws Exception
	{
	}

	public boolean handleContext( String opecod,
	                              B2DataItem currentDataItem,
	                              Stack<B2DialogContext> contextStack ) throws Exception
	{
		B2DialogContext context;
		context = contextStack.peek();
		
		// Whatever the opcode, the top context is marked uninitialised and then popped from its
		// window.
		if( opecod.equals( "EXP" ) )
			context.setInitialized( false );
		else
			contextStack.peek().setInitialized( false );

		context.getWindow().popContext();

		return true;
	}

	// Liste, ob Rubrik im Druck enthalten ist
	public boolean isDruckRubrik( ContextRubrikAuswahl context, DtaRubrik dtaRubrik )
	{
		// A rubric counts as printed exactly while its key is present in selectedRubrikMap.
		return (context.selectedRubrikMap.get( dtaRubrik.pKey.getBucKr() + dtaRubrik.pKey.rubrik.getContent() ) != null);
	}

	public void setDruckRubrik( ContextRubrikAuswahl context, DtaRubrik dtaRubrik, boolean value )
	{
		if( value )
			context.selectedRubrikMap.put( dtaRubrik.pKey.getBucKr() + dtaRubrik.pKey.rubrik.getContent(), dtaRubrik );
		else
			context.selectedRubrikMap.remove( dtaRubrik.pKey.getBucKr() + dtaRubrik.pKey.rubrik.getContent() );
	}
	
	public String getRubrikBez( ContextRubrikAuswahl context, DtaRubrik dtaRubrik )
	{
		// A null rubric yields "?" instead of failing.
		if( dtaRubrik != null )
			return dtaRubrik.data.bezeichnung.toString().trim();
		else
			return "?";
	}
	
}
