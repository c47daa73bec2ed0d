/*
 * Performs one GET per call. The status and content type are checked before any file is opened.
 * The body is then streamed into outputFile plus ".part" while the listener is asked at intervals
 * whether to go on, and only a finished, unstopped copy is renamed onto outputFile. The connection
 * is disconnected whatever the outcome.
 */
package com.quadenex.lagudangdutnostalgia;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * Copies a URL into a file with an HTTP GET. The body goes to a ".part" file first, which becomes
 * the file only when the transfer is complete.
 */
final class UrlDownloader {
    interface ProgressListener {
        int getProgressInterval();

        void setTotalBytes(long totalBytes);

        /**
         * @return true when the download is to stop
         */
        boolean onProgress(long progressBytes);
    }

    private UrlDownloader() {
    }

    static void download(String uri, File outputFile, String acceptHeader,
                         Collection<String> unacceptableMimeTypes, ProgressListener listener) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
        try {
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            int code = connection.getResponseCode();
            // Any status outside 200..299 fails here, before a file is created.
            if (code < 200 || code > 299) {
                throw new IOException("HTTP " + code + " for " + uri);
            }
            String mimeType = connection.getContentType();
            if (mimeType != null && unacceptableMimeTypes != null) {
                // Only the media type is compared: "Text/HTML; charset=utf-8" becomes "text/html",
                // so the collection's entries must be lower case.
                mimeType = mimeType.split(";")[0].trim().toLowerCase(Locale.US);
                if (unacceptableMimeTypes.contains(mimeType)) {
                    throw new IOException("Unacceptable content type " + mimeType + " for " + uri);
                }
            }
            // An unknown length (-1) is reported as 0.
            listener.setTotalBytes(Math.max(connection.getContentLengthLong(), 0));
            File partFile = new File(outputFile.getPath() + ".part");
            boolean stopped = false;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(partFile)) {
                byte[] buffer = new byte[8192];
                long progress = 0;
                // With an interval of 65536 and full 8192-byte reads, the first report comes at
                // 65536 bytes. Each next threshold is counted from the bytes actually reached, so
                // uneven reads never bunch reports closer than one interval.
                long nextReport = listener.getProgressInterval();
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    progress += count;
                    if (progress >= nextReport) {
                        nextReport = progress + listener.getProgressInterval();
                        if (listener.onProgress(progress)) {
                            stopped = true;
                            break;
                        }
                    }
                }
            }
            // A stop deletes the partial file and returns without an exception, leaving any
            // earlier outputFile as it was.
            if (stopped) {
                partFile.delete();
                return;
            }
            // The old file is removed first because File.renameTo onto an existing file is not
            // guaranteed to work on every platform.
            outputFile.delete();
            if (!partFile.renameTo(outputFile)) {
                throw new IOException("Unable to write " + outputFile);
            }
        } finally {
            connection.disconnect();
        }
    }
}
