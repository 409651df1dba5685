/*
 * Callback with no arguments that Promise.always runs whichever way the promise settles.
 */
package cn.zendalin.exibitour.promise;

/**
 * Always担保会调用的callback
 */
public interface PromiseCompleteCallback {
    void onComplete();
}
