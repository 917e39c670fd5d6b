/*
 * Stand-in for the host platform's import heartbeat: the time the parser last showed progress.
 */
package kd.bos.form.plugin.impt;

public class HeartBeat {

    private long lastRefresh = System.currentTimeMillis();

    public void refresh() {
        lastRefresh = System.currentTimeMillis();
    }

    public long getLastRefresh() {
        return lastRefresh;
    }
}
