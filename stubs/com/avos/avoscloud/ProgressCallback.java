// Stand-in for the AVOSCloud SDK (not served by any registry reachable here); AVOSCloud.java tells how.
package com.avos.avoscloud;

public abstract class ProgressCallback {
    /**
     * @param percentDone 0 to 100
     */
    public abstract void done(Integer percentDone);
}
