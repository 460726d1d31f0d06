// Stand-in for ProgressManager's me.jessyan.progressmanager.body.ProgressInfo (not served by Maven
// Central): the state of one download.
package me.jessyan.progressmanager.body;

public class ProgressInfo {

    private final long id;
    private long currentBytes;
    private long contentLength;

    public ProgressInfo(long id) {
        this.id = id;
    }

    public void setCurrentbytes(long currentBytes) {
        this.currentBytes = currentBytes;
    }

    public void setContentLength(long contentLength) {
        this.contentLength = contentLength;
    }

    public long getId() {
        return id;
    }

    /** Percent done, 0 to 100; 0 while the length is unknown. */
    public int getPercent() {
        return contentLength <= 0 ? 0 : (int) (currentBytes * 100 / contentLength);
    }
}
