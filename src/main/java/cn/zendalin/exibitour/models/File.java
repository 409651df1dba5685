/*
 * Wraps a cloud-stored AVFile: it downloads the file's bytes as a Promise and keeps a copy on disk
 * named from the file's objectId and extension. data reads the cache folder first and downloads
 * only when no copy exists or reading it fails, then writes the download back. updateCache always
 * downloads and overwrites the copy. image decodes a bitmap from the result of data. Download
 * progress reaches listeners as a fraction from 0 to 1.
 */
package cn.zendalin.exibitour.models;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import cn.zendalin.exibitour.promise.Deferred;
import cn.zendalin.exibitour.promise.Promise;
import cn.zendalin.exibitour.promise.PromiseCallback;
import cn.zendalin.exibitour.promise.PromiseException;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVFile;
import com.avos.avoscloud.GetDataCallback;
import com.avos.avoscloud.ProgressCallback;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class File {
    protected AVFile file;

    public File(AVFile file) {
        this.file = file;
    }

    public int getSize() {
        return file.getSize();
    }
    public Uri getUrl() {
        return Uri.parse(file.getUrl());
    }

    /**
     * Forces a fresh download and rewrites the cached copy; the promise resolves with null only
     * after the file is written, and it rejects on a download or write error.
     */
    public Promise<Void> updateCache(java.io.File cacheFolder) {
        if (cacheFolder == null) {
            throw new NullPointerException("cacheFolder cannot be null");
        }
        final Deferred<Void> defer = new Deferred<Void>();
        file.getDataInBackground(new GetDataCallback() {
            @Override
            public void done(byte[] bytes, AVException e) {
                try {
                    if (e != null) {
                        defer.reject(new PromiseException(e));
                    } else {
                        java.io.File cacheFile = getLocalFile(cacheFolder);
                        BufferedOutputStream out = null;
                        try {
                            out = new BufferedOutputStream(new FileOutputStream(cacheFile));
                            out.write(bytes);
                        } finally {
                            if (out != null) {
                                out.close();
                            }
                        }
                        defer.resolve(null);
                    }
                } catch (Exception err) {
                    defer.reject(new PromiseException(err));
                }
            }
        }, new ProgressCallback() {
            @Override
            public void done(Integer progress) {
                // The SDK reports percent, so dividing by 100 turns 50 into 0.5.
                defer.notify((float)progress / 100);
            }
        });
        return defer;
    }

    public Promise<byte[]> data(final java.io.File cacheFolder) {
        final Deferred<byte[]> defer = new Deferred<byte[]>();
        // A null folder skips the cache for both reading and writing; data() relies on this.
        if (cacheFolder != null) {
            java.io.File cacheFile = getLocalFile(cacheFolder);
            try {
                if (cacheFile.exists()) {
                    byte[] result = null;
                    BufferedInputStream in = null;
                    try {
                        in = new BufferedInputStream(new FileInputStream(cacheFile));
                        result = new byte[(int) cacheFile.length()];
                        in.read(result);
                        // Resolves before this method returns, so a cached file never starts a
                        // download.
                        defer.resolve(result);
                    } finally {
                        if (in != null) {
                            in.close();
                        }
                    }
                    return defer;
                }
            } catch (IOException e) {
            }
        }
        // Reached when there is no cache folder, no cached copy, or an IOException while reading
        // it; the download then takes over.
        file.getDataInBackground(new GetDataCallback() {
            @Override
            public void done(byte[] bytes, AVException e) {
                if (e != null) {
                    defer.reject(new PromiseException(e));
                } else {
                    // Resolves before writing the cache, so the caller gets the bytes even if the
                    // write fails; write errors are only printed.
                    defer.resolve(bytes);
                    if (cacheFolder != null) {
                        java.io.File cacheFile = getLocalFile(cacheFolder);
                        BufferedOutputStream out = null;
                        try {
                            out = new BufferedOutputStream(new FileOutputStream(cacheFile));
                            out.write(bytes);
                        } catch (IOException e1) {
                            e1.printStackTrace();
                        } finally {
                            if (out != null) {
                                try {
                                    out.close();
                                } catch (IOException e1) {
                                    e1.printStackTrace();
                                }
                            }
                        }
                    }
                }
            }
        }, new ProgressCallback() {
            @Override
            public void done(Integer progress) {
                defer.notify((float) progress / 100);
            }
        });

        return defer;
    }

    /**
     * Same as data with a null folder: it always downloads and caches nothing.
     */
    public Promise<byte[]> data() {
        return data(null);
    }

    public Promise<Bitmap> image(java.io.File cacheFolder) {
        return data(cacheFolder).then(new PromiseCallback<byte[], Bitmap>() {
            @Override
            public Promise<Bitmap> processResult(byte[] result) throws Exception {
                Bitmap img = BitmapFactory.decodeByteArray(result, 0, result.length);
                // decodeByteArray returns null for bytes it cannot decode, and that becomes a
                // rejection instead of a null bitmap.
                if (img == null) {
                    return Promise.rejected(new PromiseException("cannot decode image"));
                } else {
                    return Promise.fulfilled(img);
                }
            }
        });
    }

    public Promise<Bitmap> image() {
        return image(null);
    }

    /**
     * The name comes from the _name metadata, and the extension is kept from the last dot only
     * when that dot is not the first character. For objectId abc, photo.jpg gives abc.jpg, while
     * .hidden or a missing name gives plain abc.
     */
    public java.io.File getLocalFile(java.io.File cacheFolder) {
        String name = file.getMetaData("_name") == null ? "" : file.getMetaData("_name").toString();
        String ext = name.lastIndexOf(".") > 0 ? name.substring(name.lastIndexOf(".")) : "";
        String filename = file.getObjectId() + ext;
        return new java.io.File(cacheFolder, filename);
    }

}
