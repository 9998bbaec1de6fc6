package de.ixnovo.sapa;

/**
 * STAND-IN (Stub) für das SAP-System hinter der Anbindung "sapa": dieselbe Nachbildung wie
 * de.ixnovo.sap3.SAPApplication (Anlagen im Speicher, Tableau "Dialog" von "sapa"), nur mit den
 * Definitionen und neuen Anlagennummern der Anbindung "sapa". Das SAP-System selbst ist ein fremder
 * Host, den es hier nicht gibt.
 */
public class SAPApplication extends de.ixnovo.sap3.SAPApplication {

	public SAPApplication() {
		super("sapa");
	}

	@Override
	protected String createNewAnlNum() {
		return Application.createNewAnlNum();
	}
}
