/*
 * Reader that hands out items from an iterator built lazily. open calls the supplied
 * ThrowingSupplier, and read returns one element per call and then null once the iterator is used
 * up, which Spring Batch takes as the end of input. close drops the iterator. The service
 * provider, user and Buchungskreis are only stored for subclasses.
 */
package de.ixnovo.Kai.server.batch;

import de.ixnovo.Basics.B2Protocol;
import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.server.services.ServiceProvider;

import java.util.Iterator;

import org.springframework.batch.item.ExecutionContext;
import org.springframework.batch.item.ItemStreamException;
import org.springframework.batch.item.support.AbstractItemStreamItemReader;
import org.springframework.util.function.ThrowingSupplier;

/**
 * Reads POJOs from an iterator, which is created when the reader is opened. Spring batch reader.
 *
 * @param <T>
 */
public class PojoReader<T> extends AbstractItemStreamItemReader<T> {

    protected final ServiceProvider serviceProvider;
    protected final User user;
    protected final Buchungskreis buckr;
    /**
     * Called on every open, so a reopened reader starts from a new iterator.
     */
    private final ThrowingSupplier<Iterator<T>> iteratorCreator;
    private Iterator<T> iterator;

    public PojoReader(String name, ServiceProvider serviceProvider, User user, Buchungskreis buckr,
                      ThrowingSupplier<Iterator<T>> iteratorCreator) {
        setName(name);
        this.serviceProvider = serviceProvider;
        this.user = user;
        this.buckr = buckr;
        this.iteratorCreator = iteratorCreator;
    }

    @Override
    public void open(ExecutionContext executionContext) throws ItemStreamException {
        try {
            // A failure while building the iterator is logged and rethrown as ItemStreamException,
            // so open fails and the step ends.
            iterator = iteratorCreator.getWithException();
        } catch (Exception e) {
            throw new ItemStreamException(B2Protocol.getInstance().error(e));
        }
    }

    @Override
    public T read() throws Exception {
        // Also returns null before open and after close, so read then reports end of input instead
        // of throwing.
        if (iterator != null && iterator.hasNext()) {
            return iterator.next();
        }
        return null;
    }

    @Override
    public void close() throws ItemStreamException {
        // After this, read returns null until open builds a new iterator.
        iterator = null;
    }
}
