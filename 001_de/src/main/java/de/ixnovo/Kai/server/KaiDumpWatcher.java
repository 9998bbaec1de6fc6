/*
 * Watches the dump directory tree, taken from parameter DumpDir with default "../dump", on one
 * background thread started by the constructor. It clears the "WARTUNGSPAKETE" cache for the
 * mandant whose subdirectory gained or lost an entry. The thread creates the directory if it is
 * missing, registers every existing directory with a WatchService, and then loops on take(). The
 * keys map ties each WatchKey to its directory and is touched only from that thread. destroy
 * interrupts the thread through shutdownNow.
 */
package de.ixnovo.Kai.server;

import de.ixnovo.Basics.B2Parameter;
import de.ixnovo.Basics.B2Protocol;
import de.ixnovo.Exceptions.ServiceException;
import de.ixnovo.Kai.server.services.ServiceProvider;

import jakarta.annotation.PreDestroy;

import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class KaiDumpWatcher {

    @Autowired
    private ServiceProvider serviceProvider;

    /**
     * A single thread is kept busy by the watch loop for the whole lifetime of the bean.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    private Path dumpDir;
    private WatchService watchService;
    private Map<WatchKey, Path> keys;

    public KaiDumpWatcher() {
        executor.submit(() -> {
            try {
                dumpDir = Paths.get(B2Parameter.getInstance().get("DumpDir", "../dump"));
                B2Protocol.getInstance().severe("[KaiDumpWatcher] watching " + dumpDir);
                // A path that exists but is not a directory throws ServiceException. The Throwable
                // handler then logs it and the task ends without watching anything.
                if (Files.exists(dumpDir)) {
                    if (!Files.isDirectory(dumpDir))
                        throw new ServiceException("Pfad " + dumpDir + " ist kein Verzeichnis.");
                } else {
                    try {
                        Files.createDirectories(dumpDir);
                    } catch (IOException e) {
                        throw new ServiceException("Verzeichnis " + dumpDir + " kann nicht angelegt werden.", e);
                    }
                }

                watchService = FileSystems.getDefault().newWatchService();
                keys = new HashMap<>();
                registerAll(dumpDir);

                WatchKey key;
                // take() blocks and never returns null here, so the loop ends only through
                // interruption or the return when no keys remain.
                while ((key = watchService.take()) != null) {
                    try {
                        for (WatchEvent<?> event : key.pollEvents()) {
                            B2Protocol.getInstance()
                                    .info("[KaiDumpWatcher] Event kind:" + event.kind() + ". File affected: "
                                            + event.context() + ".");
                            // Events for keys that are no longer mapped are skipped.
                            var parentDir = keys.get(key);
                            if (parentDir == null)
                                continue;

                            if (event.kind() == StandardWatchEventKinds.ENTRY_CREATE) {
                                if (event.context() instanceof Path) {
                                    Path target = parentDir.resolve((Path) event.context());
                                    // The created entry may already be gone when the event is
                                    // handled, and then it is ignored.
                                    if (Files.exists(target)) {
                                        if (Files.isDirectory(target)) {
                                            // ein neues Verzeichnis wurde angelegt
                                            register(target);
                                        } else if (Files.isRegularFile(target) && !parentDir.equals(dumpDir)) {
                                            // eine Datei wurde in ein Wartungspaketverzeichnis gelegt
                                            target = target.getParent();
                                        }
                                        // The mandant is the first path element below dumpDir.
                                        // Example: with dumpDir "../dump" (2 names) and target
                                        // "../dump/M1/pkg", getName(2) gives "M1". A file created
                                        // directly in dumpDir keeps its own name as target, so
                                        // that file name is used.
                                        String mandant = target.getName(dumpDir.getNameCount()).toString();
                                        serviceProvider.getServerInfoService().clearCache(mandant, "WARTUNGSPAKETE");
                                        B2Protocol.getInstance()
                                                .info("[KaiDumpWatcher] send Cache Event to " + mandant);
                                    }
                                }
                            } else if (event.kind() == StandardWatchEventKinds.ENTRY_DELETE) {
                                if (event.context() instanceof Path) {
                                    Path target = parentDir.resolve((Path) event.context());
                                    // Drops only the key mapped to exactly the deleted path, and
                                    // the cache is cleared even when the deleted entry was a file.
                                    keys.entrySet().removeIf(entry -> target.equals(entry.getValue()));
                                    String mandant = target.getName(dumpDir.getNameCount()).toString();
                                    serviceProvider.getServerInfoService().clearCache(mandant, "WARTUNGSPAKETE");
                                }
                            }
                        }
                    } catch (Exception e) {
                        // A failure while handling one batch is logged, and the key is still reset
                        // so watching continues.
                        B2Protocol.getInstance().printError(e);
                    }

                    // Resetting is required to receive further events on this key. An invalid key,
                    // for example for a removed directory, is dropped, and the task ends once no
                    // directory is watched.
                    boolean valid = key.reset();
                    if (!valid) {
                        keys.remove(key);
                        if (keys.isEmpty()) {
                            return;
                        }
                    }
                }
            } catch (InterruptedException e) {
                B2Protocol.getInstance().severe("[KaiDumpWatcher] interrupted");
            } catch (Throwable t) {
                B2Protocol.getInstance().printError(t);
            }
        });
    }

    /**
     * ENTRY_MODIFY is registered too, but the loop acts only on create and delete events.
     */
    private void register(Path path) throws IOException {
        WatchKey key = path.register(watchService, StandardWatchEventKinds.ENTRY_CREATE, StandardWatchEventKinds.ENTRY_DELETE,
                StandardWatchEventKinds.ENTRY_MODIFY);
        keys.put(key, path);
    }

    private void registerAll(final Path root) throws IOException {
        // preVisitDirectory registers the root and every subdirectory, and plain files are not
        // visited for registration.
        Files.walkFileTree(root, new SimpleFileVisitor<>() {
            @Override
            public FileVisitResult preVisitDirectory(Path path, BasicFileAttributes attrs) throws IOException {
                register(path);
                return FileVisitResult.CONTINUE;
            }
        });
    }

    @PreDestroy
    public void destroy() {
        // shutdownNow interrupts the blocked take(), which ends the task through the
        // InterruptedException branch.
        if (executor != null)
            executor.shutdownNow();
    }
}
