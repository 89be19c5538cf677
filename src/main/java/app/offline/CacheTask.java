/*
 * Runs one of two cache jobs on whatever thread executes it, chosen by mode: mode 1 sweeps the
 * cache directory by file age, and mode 2 fetches one URL into the file that CacheManager names
 * for it. Both jobs read cacheDir from the shared CacheManager. The tests wait on CacheManager's
 * single-thread executor for queued downloads, so jobs queued there run one after another. Any
 * other mode makes run a no-op.
 */
package app.offline;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Background cache work: mode 1 deletes files past the seven days they are served for, mode 2
 * downloads url into its cache file.
 */
public final class CacheTask implements Runnable {
    public final int mode;
    public final CacheManager cacheManager;
    public final String url;

    /**
     * For mode 1, which never reads url.
     */
    public CacheTask(CacheManager cacheManager, int mode) {
        this(cacheManager, mode, null);
    }

    public CacheTask(CacheManager cacheManager, int mode, String url) {
        this.mode = mode;
        this.cacheManager = cacheManager;
        this.url = url;
    }

    @Override
    public void run() {
        switch (mode) {
            case 1:
                File[] files = cacheManager.cacheDir.listFiles();
                // listFiles returns null when the directory does not exist yet or cannot be read,
                // so a sweep before the first download does nothing.
                if (files == null) return;
                for (File file : files) {
                    // Age is measured from the file's last-modified time, and the limit is
                    // 7*24*60*60*1000 = 604,800,000 ms. The L keeps the product in long
                    // arithmetic. A file written 8 days ago (691,200,000 ms old) is deleted, and
                    // leftover .part files are swept the same way.
                    if (System.currentTimeMillis() - file.lastModified() >= 7 * 24 * 60 * 60 * 1000L) {
                        file.delete();
                    }
                }
                break;
            case 2:
                File target = cacheManager.getCacheFile(url, CacheManager.cacheFileName(url));
                // Written to a temporary file first, so a half-written file is never served.
                File part = new File(target.getPath() + ".part");
                try {
                    // FileOutputStream cannot create missing directories, so the directory is
                    // created before the first write; when it already exists, mkdirs simply
                    // returns false.
                    cacheManager.cacheDir.mkdirs();
                    HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                    try {
                        // Only a 200 is cached. Any other status, such as a redirect or an error,
                        // returns without touching either file, and the finally block still
                        // disconnects.
                        if (conn.getResponseCode() != 200) return;
                        try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                            byte[] buffer = new byte[8192];
                            // read returns -1 at end of stream, so the loop stops on any count
                            // that is not positive.
                            for (int n; (n = in.read(buffer)) > 0; ) {
                                out.write(buffer, 0, n);
                            }
                        }
                    } finally {
                        conn.disconnect();
                    }
                    // The rename moves the finished download over the target; if the rename fails,
                    // the part file is removed.
                    if (!part.renameTo(target)) part.delete();
                    Log.d("CacheManager", "Cached: " + url);
                } catch (IOException e) {
                    // Any I/O failure, whether on connect or partway through the stream, discards
                    // the partial file and leaves an existing target as it was.
                    part.delete();
                    Log.e("CacheManager", "Error caching: " + url, e);
                }
                break;
        }
    }
}
