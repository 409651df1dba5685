// Stand-in for the AVOSCloud SDK (not served by any registry reachable here); AVOSCloud.java tells how.
package com.avos.avoscloud;

public class AVException extends Exception {
    public AVException(String message, Throwable cause) {
        super(message, cause);
    }
}
