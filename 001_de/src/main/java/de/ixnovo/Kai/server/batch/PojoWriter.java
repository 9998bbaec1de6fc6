package de.ixnovo.Kai.server.batch;

import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.MaBu;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.server.services.ServiceProvider;
import de.ixnovo.Kai.shared.enumeration.ImportMode;

import org.springframework.batch.item.Chunk;
import org.springframework.batch.item.support.AbstractItemStreamItemWriter;

/**
 * Writes imported POJOs through the services, one item after the other, according to the import
 * mode. Spring batch writer.
 *
 * @param <T>
 */
public abstract class PojoWriter<T> extends AbstractItemStreamItemWriter<T> {

    protected final ServiceProvider serviceProvider;
    protected final User user;
    protected final Buchungskreis buckr;
    protected final ImportMode mode;

    public PojoWriter(String name, ServiceProvider serviceProvider, User user, Buchungskreis buckr, ImportMode mode) {
        setName(name);
        this.serviceProvider = serviceProvider;
        this.user = user;
        this.buckr = buckr;
        this.mode = mode;
    }

    @Override
    public void write(Chunk<? extends T> chunk) throws Exception {
        // Items are written one by one, so a failure names the item that failed.
        for (T item : chunk.getItems()) {
            // Mandant und Buchungskreis stehen nicht in der Importdatei
            if (item instanceof MaBu)
                setMaBu((MaBu) item);
            writeItem(item);
        }
    }

    /**
     * Sets Mandant and Buchungskreis of the job.
     */
    protected void setMaBu(MaBu value) {
        // Taken from the job's Buchungskreis, overwriting whatever the item holds.
        value.setMandant(buckr.getMandant());
        value.setBuckr(buckr.getBuckr());
    }

    /**
     * The subclass decides by mode what writing means.
     */
    public abstract void writeItem(T value) throws Exception;
}
