// Stand-in for the AVOSCloud SDK (not served by any registry reachable here); AVOSCloud.java tells how.
package com.avos.avoscloud;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;

/**
 * A record of "_File": its url, size and name. The bytes are read from the url.
 */
public class AVFile {
    private final String objectId;
    private final String name;
    private final String url;
    private final int size;

    AVFile(JSONObject record) {
        objectId = record.optString("objectId");
        name = record.optString("name", null);
        size = record.optInt("size");
        String location = record.optString("url");
        // A relative url is read as a path beside the data file; the SDK's files carry the
        // server's url as given.
        url = URI.create(location).isAbsolute() ? location
                : new java.io.File(AVOSCloud.dataFolder, location).toURI().toString();
    }

    public String getObjectId() {
        return objectId;
    }

    public String getUrl() {
        return url;
    }

    public int getSize() {
        return size;
    }

    public Object getMetaData(String key) {
        return "_name".equals(key) ? name : null;
    }

    /**
     * Reads the bytes later on the main thread, with the percent read on the way; a url that
     * cannot be read answers with an AVException.
     */
    public void getDataInBackground(final GetDataCallback dataCallback, final ProgressCallback progressCallback) {
        AVOSCloud.answerLater(new Runnable() {
            @Override
            public void run() {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                try {
                    URLConnection connection = new URL(url).openConnection();
                    int length = connection.getContentLength();
                    try (InputStream in = connection.getInputStream()) {
                        byte[] buffer = new byte[8192];
                        for (int read; (read = in.read(buffer)) > 0; ) {
                            bytes.write(buffer, 0, read);
                            if (progressCallback != null && length > 0) {
                                progressCallback.done((int) (100L * bytes.size() / length));
                            }
                        }
                    }
                } catch (IOException e) {
                    dataCallback.done(null, new AVException("cannot read " + url, e));
                    return;
                }
                dataCallback.done(bytes.toByteArray(), null);
            }
        });
    }
}
