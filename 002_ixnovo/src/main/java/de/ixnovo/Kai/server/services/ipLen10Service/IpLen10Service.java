package de.ixnovo.Kai.server.services.ipLen10Service;

import de.ixnovo.Kai.server.KaiSQLBean;

/**
 * Extends the halloServer interface of the same name by reset and access to the SQL bean.
 */
public interface IpLen10Service extends de.ixnovo.halloServer.IpLen10Service
{
	/**
	 * Beendet alle geladenen Applikationen und leert die Applikationstabelle.
	 * 
	 * @throws Exception
	 */
	void reset() throws Exception;

	/**
	 * Setzt den SQLBean.
	 * 
	 * @param sqlBean
	 */
	void setSqlBean( KaiSQLBean sqlBean);

	/**
	 * Liefert den SQLBean
	 * 
	 * @return
	 */
	KaiSQLBean getSqlBean();
}
