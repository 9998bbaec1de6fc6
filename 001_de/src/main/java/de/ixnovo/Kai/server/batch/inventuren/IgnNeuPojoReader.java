/*
 * Supplies the PojoReader with an iterator over the ignored new captures of one AbiStamm, fetched
 * from the Inventur service in pages of 100. The iterator keeps the current page in a queue and
 * always holds one entry ahead in nextTmp, so hasNext needs no service call. When an entry is
 * handed out and the queue is empty, the next page is fetched with that entry as its cursor.
 * Iteration ends once a fetch returns no entries. Each call of the lambda builds a fresh iterator,
 * which fetches its first page at once.
 */
package de.ixnovo.Kai.server.batch.inventuren;

import de.ixnovo.Kai.pojo.AbiStamm;
import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.InventarTmp;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.server.batch.PojoReader;
import de.ixnovo.Kai.server.services.ServiceProvider;

import java.util.ArrayDeque;
import java.util.Iterator;
import java.util.Queue;

/**
 * Reads the ignored new captures of an Inventur, page by page.
 */
public class IgnNeuPojoReader extends PojoReader<InventarTmp> {

    public IgnNeuPojoReader(String name,
                            ServiceProvider serviceProvider,
                            User user,
                            Buchungskreis buckr,
                            AbiStamm abiStamm
    ) {
        super(name, serviceProvider, user, buckr,
                () -> new Iterator<InventarTmp>() {
                    // Holds the rest of the current page; fillQueue replaces it with a new deque
                    // on each fetch.
                    private Queue<InventarTmp> queue;
                    // Look-ahead entry; null means the end has been reached.
                    private InventarTmp nextTmp;

                    {
                        // The first fetch runs while nextTmp is still null, so it asks for the
                        // first page with no cursor.
                        fillQueue();
                        nextTmp = queue.poll();
                    }

                    @Override
                    public boolean hasNext() {
                        return nextTmp != null;
                    }

                    @Override
                    public InventarTmp next() {
                        // After the end, next returns null and fetches nothing, because nextTmp
                        // stays null.
                        InventarTmp currTmp = nextTmp;
                        // The next page starts after the entry handed out last.
                        if (nextTmp != null && queue.isEmpty()) {
                            // Example: with 100 entries per page, handing out the 100th leaves the
                            // queue empty, so the 100th entry becomes the cursor for entries 101
                            // to 200.
                            fillQueue();
                        }
                        nextTmp = queue.poll();
                        return currTmp;
                    }

                    private void fillQueue() {
                        try {
                            queue = new ArrayDeque<>(serviceProvider.getInventurService()
                                    .getIgnorierteNeuerfassungen(user, abiStamm, nextTmp, 100));
                        } catch (Exception e) {
                            // Iterator methods cannot throw checked exceptions, so any service
                            // failure is rethrown unchecked and ends the read.
                            throw new RuntimeException(e);
                        }
                    }
                });
    }
}
