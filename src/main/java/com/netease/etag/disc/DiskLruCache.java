/*
 * Keeps an in-memory LRU index over a folder of value files, and open rebuilds that index from the
 * files it finds there. A writer gets an Editor from edit, writes to temp files through
 * newOutputStream, then calls commit; commit renames the files into place, indexes the entry
 * through publish and evicts with trimToSize. A reader gets a Snapshot from get and opens its
 * files directly. The index, the set of open edits and size are shared state guarded by the
 * cache's monitor.
 */
package com.netease.etag.disc;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * A cache of entries on disk, each holding valueCount values in the files key.0, key.1, ... of one
 * folder. An edit writes its values to .tmp files, which commit renames into place, so a get sees
 * the old values until then. Least recently used entries are removed while the files exceed
 * maxSize bytes in all or maxFileCount files.
 */
public class DiskLruCache {
    private static final String TEMP_SUFFIX = ".tmp";

    private final File directory;
    private final int valueCount;
    private final long maxSize;
    private final int maxFileCount;
    /** Complete entries and the bytes of their files, least recently used first. */
    private final LinkedHashMap<String, Long> entries = new LinkedHashMap<String, Long>(0, 0.75f, true);
    /**
     * Keys with an open Editor. edit adds the key and commit removes it, so at most one edit per
     * key is open.
     */
    private final Set<String> editing = new HashSet<String>();
    /**
     * Sum of the byte lengths stored in entries, kept in step by publish and trimToSize.
     */
    private long size;

    private DiskLruCache(File directory, int valueCount, long maxSize, int maxFileCount) {
        this.directory = directory;
        this.valueCount = valueCount;
        this.maxSize = maxSize;
        this.maxFileCount = maxFileCount;
    }

    /**
     * Opens the cache in directory, creating it when missing, with the entries that earlier opens
     * committed there. appVersion is not kept in the files.
     */
    public static DiskLruCache open(File directory, int appVersion, int valueCount, long maxSize, int maxFileCount)
            throws IOException {
        // An existing folder is reused as it is, and mkdirs also creates missing parent folders.
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException("Cannot create " + directory);
        }
        DiskLruCache cache = new DiskLruCache(directory, valueCount, maxSize, maxFileCount);
        File[] files = directory.listFiles();
        // Oldest first, so the entries committed last count as the most recently used.
        Arrays.sort(files, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                return Long.compare(a.lastModified(), b.lastModified());
            }
        });
        for (File file : files) {
            String name = file.getName();
            if (name.endsWith(TEMP_SUFFIX)) {
                file.delete(); // an edit that was never committed
            } else if (name.endsWith(".0")) {
                cache.publish(name.substring(0, name.length() - 2));
            }
        }
        return cache;
    }

    /**
     * The committed entry, or null unless all its values exist. Counts as a use.
     */
    public synchronized Snapshot get(String key) throws IOException {
        // The lookup in the access-ordered map moves the key to the most recent end. The Snapshot
        // only names files and opens nothing.
        return entries.get(key) == null ? null : new Snapshot(key);
    }

    /**
     * An editor for the entry, or null while another edit of the key is open.
     */
    public synchronized Editor edit(String key) throws IOException {
        // HashSet.add returns false for a key already being edited, which gives the null. The key
        // need not be in entries, so this also starts a new entry.
        return editing.add(key) ? new Editor(key) : null;
    }

    /**
     * Drops the index kept in memory; the files stay for the next open.
     */
    public synchronized void close() throws IOException {
        // From here get returns null for every key until open indexes the folder again.
        entries.clear();
        editing.clear();
        size = 0;
    }

    private File getFile(String key, int index) {
        return new File(directory, key + "." + index);
    }

    private File getTempFile(String key, int index) {
        return new File(directory, key + "." + index + TEMP_SUFFIX);
    }

    /** Indexes the entry if all its values exist. */
    private void publish(String key) {
        long length = 0;
        for (int i = 0; i < valueCount; i++) {
            File file = getFile(key, i);
            if (!file.exists()) {
                return;
            }
            length += file.length();
        }
        // A key committed again replaces its old length in size, and the put counts as a use that
        // moves it to the most recent end. Example: old values of 5 bytes and new ones of 7 grow
        // size by 2.
        Long old = entries.put(key, length);
        size += length - (old == null ? 0 : old);
    }

    private void trimToSize() {
        Iterator<Map.Entry<String, Long>> eldest = entries.entrySet().iterator();
        // Evicts from the eldest end until both limits hold. The file count is entries times
        // valueCount, widened to long so the product cannot overflow int. Example: with 5-byte
        // entries and maxSize 10, a third commit makes size 15, and one eviction brings it back to
        // 10. If one entry alone is over a limit, the loop runs until no entries remain, removing
        // that entry too.
        while ((size > maxSize || (long) entries.size() * valueCount > maxFileCount) && eldest.hasNext()) {
            Map.Entry<String, Long> entry = eldest.next();
            for (int i = 0; i < valueCount; i++) {
                getFile(entry.getKey(), i).delete();
            }
            size -= entry.getValue();
            eldest.remove();
        }
    }

    public class Snapshot {
        private final String key;

        private Snapshot(String key) {
            this.key = key;
        }

        /** The file that holds value index. */
        public File getFile(int index) {
            // The path is built from the key whether or not the file exists now.
            return DiskLruCache.this.getFile(key, index);
        }
    }

    public class Editor {
        private final String key;

        private Editor(String key) {
            this.key = key;
        }

        public OutputStream newOutputStream(int index) throws IOException {
            // Writes go to key.index.tmp, so key.index stays readable until commit. An index never
            // opened here keeps its old file.
            return new FileOutputStream(getTempFile(key, index));
        }

        /** Makes the written values the entry's at once, then removes entries over the limits. */
        public void commit() throws IOException {
            synchronized (DiskLruCache.this) {
                // The key is freed before the renames, so a new edit can start even after a failed
                // rename.
                editing.remove(key);
                for (int i = 0; i < valueCount; i++) {
                    File temp = getTempFile(key, i);
                    // A value with no temp file keeps its committed file. A failed rename ends the
                    // commit before publish.
                    if (temp.exists() && !temp.renameTo(getFile(key, i))) {
                        throw new IOException("Cannot commit " + temp);
                    }
                }
                publish(key);
                trimToSize();
            }
        }
    }
}
