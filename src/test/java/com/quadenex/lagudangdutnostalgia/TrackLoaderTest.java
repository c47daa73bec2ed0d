/*
 * Writes small M3U and PLS files into a temporary folder and checks what TrackLoader.firstEntry
 * returns for their file: URIs. It gives the first real entry, resolved against the playlist's own
 * location, or null when there is none, and it throws IOException when the file is missing.
 */
package com.quadenex.lagudangdutnostalgia;

import static org.junit.Assert.*;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class TrackLoaderTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * The returned string is a file: URI, the same form a playlist location is passed in.
     */
    private String playlist(String name, String content) throws IOException {
        File file = folder.newFile(name);
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
        return file.toURI().toString();
    }

    @Test
    public void theFirstEntryOfAnM3uOrPlsIsPlayed() throws IOException {
        String m3u = playlist("a.m3u", "#EXTM3U\n#EXTINF:10,Lagu\n\nlagu1.wav\nlagu2.wav\n");
        // The header, the EXTINF line and the blank line are skipped, and the relative "lagu1.wav"
        // is resolved next to the playlist, so ".../a.m3u" becomes ".../lagu1.wav".
        assertEquals(m3u.replace("a.m3u", "lagu1.wav"), TrackLoader.firstEntry(m3u));
        String pls = playlist("b.pls", "[playlist]\nNumberOfEntries=2\nTitle1=Radio\nFile1=http://localhost:8765/radio.wav\nFile2=x\n");
        // In the PLS, NumberOfEntries and Title1 are not entries, and File1 is already absolute,
        // so it is returned unchanged.
        assertEquals("http://localhost:8765/radio.wav", TrackLoader.firstEntry(pls));
        // A file with only a header and a comment has no entry, so the result is null.
        assertNull(TrackLoader.firstEntry(playlist("c.m3u", "#EXTM3U\n# nothing\n")));
    }

    @Test(expected = IOException.class)
    public void aMissingPlaylistCannotBeRead() throws IOException {
        // A missing file fails with IOException rather than giving null the way an empty playlist
        // does.
        TrackLoader.firstEntry(new File(folder.getRoot(), "missing.m3u").toURI().toString());
    }
}
