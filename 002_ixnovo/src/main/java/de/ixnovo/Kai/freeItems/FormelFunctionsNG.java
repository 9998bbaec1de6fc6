package de.ixnovo.Kai.freeItems;

import de.ixnovo.Kai.PojoConverter;
import de.ixnovo.Kai.data.DtaInv;
import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.Inventar;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.server.services.ServiceProvider;

/**
 * Kontext der Formelberechnung fuer FormelParserNG (Freifelder als Pojos): Benutzer,
 * Buchungskreis und ggf. das Inventargut als Pojo.
 */
public class FormelFunctionsNG {

	private final FormelFunctions formelFunctions;

	public FormelFunctionsNG(ServiceProvider serviceProvider, User user, Buchungskreis buckr) {
		formelFunctions = new FormelFunctions(serviceProvider, user, buckr);
	}

	public FormelFunctionsNG(ServiceProvider serviceProvider, User user, Buchungskreis buckr, Inventar inventar) {
		this(serviceProvider, user, buckr);
		setInv(inventar);
	}

	/** Das Inventargut, dessen Werte die Formeln sehen (null: keins) */
	public FormelFunctionsNG setInv(Inventar inventar) {
		// The pojo is converted to a DtaInv data group; null clears the item from the context.
		formelFunctions.setInv(inventar == null ? null : PojoConverter.convertToDataGroup(inventar, DtaInv.class));
		return this;
	}

	FormelFunctions getFormelFunctions() {
		return formelFunctions;
	}
}
