/**
 * Background thread that wakes the download threads when downloads are active.
 */
final class HostProbeThread extends Thread {
    
    /**
     * Stops if the host check succeeds; otherwise starts the downloads when
     * {@link DownloadThread#isActive()} reports activity.
     */
    public final void run() {

        // Nothing is started when AppUtils.isEmpty accepts the host string.
        if (AppUtils.isEmpty("host.example:18074")) {
            return;
        }

        // Downloads start only while some download is active.
        if (DownloadThread.isActive()) {
            DownloadThread.startDownloads();
        }

    }
}
