/*
 * Walks every Inventar that matches a search by loading it one page at a time through the
 * InventarService's getInventare. Each new page starts after the last Inventar handed out. The
 * constructor fetches the first page at once, and the iterator keeps one element ready in nextInv
 * so hasNext needs no service call. With a limit of 3 and results A to D: the constructor holds A
 * with [B,C] queued. After C is taken from the queue, the next call that returns C loads [D] from
 * after C. After D, an empty page leaves hasNext false.
 */
package de.ixnovo.Kai.server.services.inventarService;

import de.ixnovo.Exceptions.ServiceException;
import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.Inventar;
import de.ixnovo.Kai.pojo.Suchkriterium;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.server.services.ServiceProvider;

import java.util.ArrayDeque;
import java.util.Iterator;
import java.util.List;
import java.util.Queue;

public class InventarIterator implements Iterator<Inventar> {
    private final ServiceProvider serviceProvider;
    private final User user;
    private final Buchungskreis buckr;
    private final Suchkriterium suchkriterium;
    private final List<String> order;
    private final Integer limit;

    private Queue<Inventar> queue;
    private Inventar currInv;
    private Inventar nextInv;

    public InventarIterator(ServiceProvider serviceProvider, User user, Buchungskreis buckr, Suchkriterium suchkriterium, List<String> order, Integer limit) {
        this.serviceProvider = serviceProvider;
        this.user = user;
        this.buckr = buckr;
        this.suchkriterium = suchkriterium;
        this.order = order;
        this.limit = limit;

        // init
        fillQueue();
        // Takes the first element out of the queue at once, so hasNext works before any next call.
        nextInv = queue.poll();
    }

    @Override
    public boolean hasNext() {
        return nextInv != null;
    }

    @Override
    public Inventar next() {
        currInv = nextInv;
        // The next page is loaded when the element being returned was the last one in the queue.
        // That element is still in nextInv and so becomes the starting point of the fetch.
        if (nextInv != null && queue.isEmpty()) {
            fillQueue();
        }
        nextInv = queue.poll();
        return currInv;
    }

    // loads the next page of results, continuing after nextInv
    private void fillQueue() {
        try {
            // The queue is replaced, not appended to. The Integer limit is unboxed to the int
            // parameter, so a null limit fails here with a NullPointerException.
            queue = new ArrayDeque<>(serviceProvider.getInventarService()
                    .getInventare(
                            user,
                            buckr,
                            suchkriterium,
                            order,
                            nextInv,
                            limit));
        } catch (ServiceException e) {
            // Iterator methods cannot throw checked exceptions, so the ServiceException is wrapped
            // unchecked.
            throw new RuntimeException(e);
        }
    }
}
