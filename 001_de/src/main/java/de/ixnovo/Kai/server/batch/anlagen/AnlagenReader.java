/*
 * Supplies PojoReader with an iterator that pages through the assets matching a search criterion,
 * 40 records per service call. The iterator keeps one record of lookahead in nextAnl, and hasNext
 * only checks that lookahead. The first page is fetched with a null token, as soon as the iterator
 * is built. After that, the "__TOKEN" value of each page's last record becomes the token for the
 * next call. A token of "__EOL" produces an empty queue, and that ends iteration.
 */
package de.ixnovo.Kai.server.batch.anlagen;

import de.ixnovo.Exceptions.ServiceException;
import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.server.batch.PojoReader;
import de.ixnovo.Kai.server.services.ServiceProvider;

import java.util.ArrayDeque;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Queue;

public class AnlagenReader extends PojoReader<Map<String,Object>> {
	
	public AnlagenReader(
			String name,
			ServiceProvider serviceProvider,
			User user,
			Buchungskreis buckr,
			Map<String,Object> suchkriterium,
			List<String> order
	) {
		super(name,serviceProvider,user,buckr,
				  () -> new Iterator<Map<String,Object>>() {
								private Queue<Map<String,Object>> queue;
								private Map<String,Object> nextAnl;
								
								{
									fillQueue();
									nextAnl = queue.poll();
								}

								@Override
								public boolean hasNext() {
									return nextAnl!=null;
								}

								@Override
								public Map<String, Object> next() {
									Map<String,Object> currAnl = nextAnl;
									// A refill happens only after the current lookahead record has
									// drained the queue. The token is therefore read from the last
									// record of the current page.
									if ( nextAnl != null && queue.isEmpty() ) {
										fillQueue();
									}
									nextAnl = queue.poll();
									return currAnl;
								}
								
								private void fillQueue() {
									try {
										// queue füllen
										String token = nextAnl==null?null:(String)nextAnl.get("__TOKEN");
										if ( "__EOL".equals(token) ) {
											queue = new ArrayDeque<>();
										} else {
											queue = new ArrayDeque<>(serviceProvider
														  .getAnlagenService()
														  .getAnlagen(user, buckr, suchkriterium, order, token, 40));// jeweils 40 Anlagen pro Abruf
										}
									} catch (ServiceException e) {
										// ServiceException is checked, and Iterator methods cannot
										// throw it, so it is wrapped as unchecked.
										throw new RuntimeException(e);
									}
								}
							});
	}

}
