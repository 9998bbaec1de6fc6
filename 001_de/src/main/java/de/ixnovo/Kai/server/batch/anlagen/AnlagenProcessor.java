/*
 * Replaces a key map with the full asset record fetched from the asset service, or drops the item.
 */
package de.ixnovo.Kai.server.batch.anlagen;

import de.ixnovo.Exceptions.ServiceException;
import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.server.services.ServiceProvider;

import java.util.Map;

import org.springframework.batch.item.ItemProcessor;

public class AnlagenProcessor implements ItemProcessor<Map<String,Object>, Map<String,Object>> {
	private final ServiceProvider serviceProvider;
	private final User user;
	private final Buchungskreis buckr;
	
	public AnlagenProcessor(
			ServiceProvider serviceProvider,
			User user,
			Buchungskreis buckr
	) throws ServiceException {
		this.serviceProvider=serviceProvider;
		this.user=user;
		this.buckr=buckr;
	}

	@Override
	public Map<String, Object> process(Map<String, Object> item) throws Exception {
		// An item with one entry or fewer returns null, which Spring Batch treats as filtered.
		// Larger maps are used as the lookup key for getAnlage.
		if (item.size()>1) {
			return 	serviceProvider
					   .getAnlagenService().getAnlage(user, buckr, item);
		}
		return null;
	}

}
