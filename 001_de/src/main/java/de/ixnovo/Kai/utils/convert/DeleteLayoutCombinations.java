/*
 * Reads every layoutdef row and expands the combined group levels GebaeudeEtageRaum, HauptUnterTyp
 * and OrganisationBereich into their single parts. It then checks whether the expanded list still
 * fits into six levels. Its only output is a warning for a changed row that now needs more than
 * six levels. Errors are logged and rethrown.
 */
package de.ixnovo.Kai.utils.convert;

import de.ixnovo.Basics.B2Protocol;
import de.ixnovo.halloServer.AbstractSql;

import java.sql.ResultSet;
import java.util.Arrays;

public class DeleteLayoutCombinations 
{
	/**
	 * Number of level columns read (level1 to level6). Both arrays are sized three times this, so
	 * six GebaeudeEtageRaum levels, giving 18 names, still fit.
	 */
	private	static final	int	MAXCOUNT= 6;
	
	public static void execute(AbstractSql sql) throws Exception
	{
		try
		{
			String		userid, layout;
			String[]	level, newLevel;		
			ResultSet	rs= sql.executeQuery("select userid, layout, level1, level2, level3, level4, level5, level6 from layoutdef", null);
			
			while (rs.next())
			{
				userid= rs.getString(1);
				layout= rs.getString(2);
				
				level= new String[MAXCOUNT*3];
				
				for (int i=0; i<MAXCOUNT; i++)
					level[i]= rs.getString(i+3);
				
				// Bereinigte Liste aufbauen
				newLevel= new String[MAXCOUNT*3];
				int	idx= 0;
				for (int i=0; i<MAXCOUNT; i++)
				{
					// An unused level column may be null; it is taken over as it is.
					if (level[i] == null)
						newLevel[idx++]= level[i];
					else
					if (level[i].trim().equalsIgnoreCase("GebaeudeEtageRaum"))
					{
						newLevel[idx++]= "Gebaeude";
						newLevel[idx++]= "Etage";
						newLevel[idx++]= "Raum";
					}
					else
					if (level[i].trim().equalsIgnoreCase("HauptUnterTyp"))
					{
						newLevel[idx++]= "HauptTyp";
						newLevel[idx++]= "UnterTyp";
					}
					else
					if (level[i].trim().equalsIgnoreCase("OrganisationBereich"))
					{
						newLevel[idx++]= "Organisation";
						newLevel[idx++]= "Bereich";
					}
					else
						newLevel[idx++]= level[i];
				}
				
				// Arrays.equals compares element by element, nulls included, so a row without any
				// combined name is equal and skips the check.
				if (! Arrays.equals(level, newLevel))
				{
					// Index MAXCOUNT is the seventh slot, and it is filled only when the expansion
					// pushes past six entries. Example: level1 GebaeudeEtageRaum with level2 to
					// level6 filled gives 3+5=8 entries, so newLevel[6] holds level5's name and
					// the warning is logged. A null level also takes up a slot.
					if (newLevel[MAXCOUNT]!=null && newLevel[MAXCOUNT].trim().length()>0)
						B2Protocol.getInstance().warning("Konvertierung Listendefinition " + userid + "/" + layout + ": " + "Zuviele Gruppenstufen vorhanden.");
				}
			}
			
			sql.close(rs);
		}
		catch (Exception ee)
		{
			B2Protocol.getInstance().printError(ee);
			throw ee;
		}
	}
}
