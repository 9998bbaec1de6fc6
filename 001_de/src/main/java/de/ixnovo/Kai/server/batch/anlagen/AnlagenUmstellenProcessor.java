/*
 * Moves each inventory record to a fixed application ID and sets its coupling-number flag to true.
 * It mutates the incoming Inventar in place and returns that same object, so no item is ever
 * filtered out.
 */
package de.ixnovo.Kai.server.batch.anlagen;

import de.ixnovo.Exceptions.ServiceException;
import de.ixnovo.Kai.pojo.Inventar;

import org.springframework.batch.item.ItemProcessor;

public class AnlagenUmstellenProcessor implements ItemProcessor<Inventar, Inventar> {
	private final String applid;

	public AnlagenUmstellenProcessor(String applid) throws ServiceException {
		this.applid=applid;
	}

	@Override
	public Inventar process(Inventar item) throws Exception {
		item.setApplid(applid);
		item.setIskoppelnummer(true);
		return item;
	}

}
