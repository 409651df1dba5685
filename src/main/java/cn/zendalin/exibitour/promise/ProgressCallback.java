/*
 * Listener that receives a plain float progress value from Promise.progress.
 */
package cn.zendalin.exibitour.promise;

public interface ProgressCallback {
    public void onProgress(float o);
}
