// Stand-in for the AVOSCloud SDK (not served by any registry reachable here); AVOSCloud.java tells how.
package com.avos.avoscloud;

public abstract class GetDataCallback {
    public abstract void done(byte[] data, AVException e);
}
