package de.ixnovo.Kai.data;


/**
 * Daten eines in der Inventur erfassten Inventargutes.
 */
public class DtaInvTmpData extends DtaInvData {

	private static final long serialVersionUID = 1L;

	/**
	 * This runs after the DtaInvData constructor, so all inherited column names are already set
	 * when abinummer is cleared.
	 */
	public DtaInvTmpData() {
		// die Inventur steht schon im Schlüssel der Zählliste
		abinummer.setDbFieldName(null);
	}
}
