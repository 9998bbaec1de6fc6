/*
 * Prepares one history entry for printing: a formatted date, the user id, the action text, and the
 * detail list that the caller has already built.
 */
package de.ixnovo.Kai.print2.inventare;

import de.ixnovo.Basics.B2Parameter;
import de.ixnovo.Kai.pojo.Historie;

import java.util.List;

public class HistorieWrapper {
	private final String datum;
	private final String benutzer;
	private final String aktion;
	private final List<HisdetailWrapper> hisDetail;
	
	public HistorieWrapper(Historie historie, List<HisdetailWrapper> hisDetail) {
		// Zeitstempel aufbereiten
		StringBuilder sb = new StringBuilder(20);
		String timeStamp = historie.getZeitstempel();
		// The timestamp is read by position: characters 0-3 give the year, 4-5 the month, 6-7 the
		// day, 8-9 the hour and 10-11 the minute, producing DD.MM.YYYY HH:MM. A null timestamp or
		// one shorter than 12 characters leaves datum empty.
		if(timeStamp != null && timeStamp.length() >= 12) {
			sb.append(timeStamp.substring(6, 8)).append(".").append(timeStamp.substring(4, 6)).append(".").append(timeStamp.substring(0, 4));
			// The time is appended only when the hideTimes parameter is absent or equals 'false'
			// in any case. Any other value prints the date alone.
			if(B2Parameter.getInstance().get("hideTimes", "false").equalsIgnoreCase("false"))
				sb.append(" ").append(timeStamp.substring(8, 10)).append(":").append(timeStamp.substring(10, 12));
		}
		this.datum = sb.toString();
		
		this.benutzer = historie.getUserid();
		// Strips the 12-character prefix 'Inventargut ', including its trailing space, from the
		// action text. getText1() must not return null here.
		this.aktion = historie.getText1().startsWith("Inventargut ") ? historie.getText1().substring(12) : historie.getText1();
		this.hisDetail = hisDetail;
	}

	public String getDatum() {
		return datum;
	}

	public String getBenutzer() {
		return benutzer;
	}

	public String getAktion() {
		return aktion;
	}

	public List<HisdetailWrapper> getDetails() {
		return hisDetail;
	}

	
}
