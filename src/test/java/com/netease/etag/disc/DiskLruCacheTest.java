/*
 * Tests DiskLruCache directly on temporary folders, with two values per entry written through an
 * Editor and read back through Snapshot files. put and write wrap the edit, stream and commit
 * steps, and read returns null when get finds no entry.
 */
package com.netease.etag.disc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DiskLruCacheTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private static void write(DiskLruCache.Editor editor, String value0, String value1) throws IOException {
        // Both streams are closed before put commits, so the temp files are complete when they are
        // renamed.
        try (OutputStream out0 = editor.newOutputStream(0); OutputStream out1 = editor.newOutputStream(1)) {
            out0.write(value0.getBytes(StandardCharsets.UTF_8));
            out1.write(value1.getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void put(DiskLruCache cache, String key, String value0, String value1) throws IOException {
        DiskLruCache.Editor editor = cache.edit(key);
        write(editor, value0, value1);
        editor.commit();
    }

    private static String read(DiskLruCache cache, String key, int index) throws IOException {
        DiskLruCache.Snapshot snapshot = cache.get(key);
        return snapshot == null ? null : new String(Util.readFile(snapshot.getFile(index).getPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void evictsTheLeastRecentlyUsedEntryOverMaxSizeOrMaxFileCount() throws IOException {
        // Three entries of 5 bytes and 2 files each: over 10 bytes in the first cache, over 4 files in the second.
        for (DiskLruCache cache : new DiskLruCache[] {
                DiskLruCache.open(folder.newFolder(), 1, 2, 10, 100),
                DiskLruCache.open(folder.newFolder(), 1, 2, 1000, 4)}) {
            put(cache, "a", "aaa", "aa");
            put(cache, "b", "bbb", "bb");
            // Reading a makes it the most recent, so b is the eldest when c commits, and b is
            // evicted.
            assertEquals("aaa", read(cache, "a", 0));
            put(cache, "c", "ccc", "cc");

            assertNull(cache.get("b"));
            assertEquals("aa", read(cache, "a", 1));
            assertEquals("cc", read(cache, "c", 1));
            cache.close();
        }
    }

    @Test
    public void anOpenEditBlocksASecondOneAndLeavesTheOldValuesUntilCommit() throws IOException {
        File dir = folder.newFolder();
        DiskLruCache cache = DiskLruCache.open(dir, 1, 2, 1000, 100);
        put(cache, "k", "old0", "old1");

        DiskLruCache.Editor editor = cache.edit("k");
        // The key is still being edited, so a second edit gets null.
        assertNull(cache.edit("k"));
        write(editor, "new0", "new1");
        // Before commit the new values sit in .tmp files, so get still reads the old ones.
        assertEquals("old0", read(cache, "k", 0));
        editor.commit();
        assertEquals("new1", read(cache, "k", 1));

        // An edit never committed before the next open is dropped.
        write(cache.edit("k"), "lost0", "lost1");
        // The uncommitted edit left only .tmp files, which the new open deletes, so the committed
        // value stays.
        assertEquals("new0", read(DiskLruCache.open(dir, 1, 2, 1000, 100), "k", 0));
    }
}
