package de.ixnovo.Kai.server.batch;

import org.springframework.batch.item.ItemStream;

/**
 * Writer for rejected items of an import. An item that could not be read arrives as null together
 * with its error (e.g. an ExcelImportException holding the raw row).
 *
 * @param <T>
 */
public interface ErrorWriter<T> extends ItemStream {

    /**
     * The error is null for items passed without one, as CSVWriter.write does.
     */
    void write(T item, Throwable error) throws Exception;
}
