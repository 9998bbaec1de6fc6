/*
 * Iterates over asset records fetched from the asset service in batches, keeping one record ahead
 * so hasNext needs no call. A new batch is fetched only when the last buffered record is handed
 * out. The "__TOKEN" value of that record is passed to the service to get the following batch, and
 * "__EOL" ends fetching.
 */
package de.ixnovo.Kai.server.batch.anlagen;

import de.ixnovo.Exceptions.ServiceException;
import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.server.services.ServiceProvider;

import java.util.ArrayDeque;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Queue;

class AnlagenReader$1 implements Iterator<Map<String, Object>> {
    /**
     * Holds the rest of the current batch; each refill replaces it rather than appending.
     */
    private Queue<Map<String, Object>> queue;
    private Map<String, Object> currAnl;
    private Map<String, Object> nextAnl;
    final ServiceProvider serviceProvider;
    final User user;
    final Buchungskreis buckr;
    final Map suchkriterium;
    final List order;

    AnlagenReader$1(final ServiceProvider serviceProvider, final User user, final Buchungskreis buckr,
            final Map suchkriterium, final List order) {
        this.serviceProvider = serviceProvider;
        this.user = user;
        this.buckr = buckr;
        this.suchkriterium = suchkriterium;
        this.order = order;
        fillQueue();
        // Preload the first record; nextAnl is still null here, so the first fetch sends no token.
        nextAnl = queue.poll();
    }

    @Override
    public boolean hasNext() {
        return nextAnl != null;
    }

    @Override
    public Map<String, Object> next() {
        currAnl = nextAnl;
        // Refill before polling so the token is read from the record being returned, the last of
        // its batch.
        if (nextAnl != null && queue.isEmpty())
            fillQueue();
        nextAnl = queue.poll();
        return currAnl;
    }

    private void fillQueue() {
        try {
            String token = nextAnl == null ? null : (String) nextAnl.get("__TOKEN");
            // An "__EOL" token leaves the queue empty, so nextAnl becomes null and hasNext turns
            // false.
            if ("__EOL".equals(token))
                queue = new ArrayDeque<>();
            else
                queue = new ArrayDeque<>(serviceProvider.getAnlagenService()
                        .getAnlagen(user, buckr, suchkriterium, order, token,
                                // wie viel Anlagen sollen in einem Batch zurückgegeben werden
                                40
                        ));
        } catch (ServiceException e) {
            // Wrapped because Iterator methods cannot throw the checked ServiceException.
            throw new RuntimeException(e);
        }
    }
}
