/*
 * Runs SimpleFileReader and DirectoryReader on a temporary directory. File content comes back as
 * ISO-8859-1 text of at most 8192 bytes, and a missing path gives null. A listing yields ".", ".."
 * and every entry, one name per readDirectory call, until it returns null.
 */
package com.selrario.cldc.linuxfstools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

public class FileAndDirectoryReaderTest {
    @Test
    public void readsFileAndDirectory() throws Exception {
        File dir = Files.createTempDirectory("cldcfs").toFile();
        byte[] data = new byte[10000];
        // Since 7 is odd, i * 7 truncated to a byte runs through all 256 values, so the ISO-8859-1
        // comparison covers every byte value.
        for (int i = 0; i < data.length; i++) data[i] = (byte) (i * 7);
        Files.write(new File(dir, "a.txt").toPath(), data);
        new File(dir, "b").mkdir();

        SimpleFileReader r = new SimpleFileReader();
        // Only the first 8192 of the 10000 bytes are expected back, so one read returns at most
        // that much.
        assertEquals(new String(data, 0, 8192, "ISO-8859-1"), r.getFileContent(dir + "/a.txt"));
        assertNull(r.getFileContent(dir + "/missing"));
        // /proc files report size 0 yet have content, so the reader must read until end of file
        // rather than trust the size.
        assertTrue(r.getFileContent("/proc/self/status").startsWith("Name:")); // st_size 0

        DirectoryReader d = new DirectoryReader();
        d.openDirectory(dir.getPath());
        Set<String> names = new HashSet<>();
        for (String n; (n = d.readDirectory()) != null; ) names.add(n);
        assertEquals(new HashSet<>(Arrays.asList(".", "..", "a.txt", "b")), names);
        d.closeDirectory();
        // Opening a missing directory does not throw; the following read simply returns null.
        d.openDirectory(dir + "/missing");
        assertNull(d.readDirectory());
    }
}
