/*
 * Runs a promise step on an Activity's UI thread. processResult returns a Deferred at once and
 * posts processResultOnUiThread through runOnUiThread. It then settles that Deferred with the
 * outcome of the promise the subclass returns.
 */
package cn.zendalin.exibitour.promise;

import android.app.Activity;

public abstract class PromiseCallbackOnUiThread<T, R> implements PromiseCallback<T, R> {
    Activity activity;

    public PromiseCallbackOnUiThread(Activity activity) {
        this.activity = activity;
    }

    @Override
    public Promise<R> processResult(final T result) throws Exception {
        final Deferred<R> defer = new Deferred<R>();
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A throw, or a null return that makes the .then call throw NullPointerException,
                // lands in the catch and rejects the Deferred, wrapped as a PromiseException by
                // Deferred.reject.
                try {
                    processResultOnUiThread(result)
                        .then(new PromiseVoidCallback<R>() {
                            @Override
                            public void handleResult(R result) throws Exception {
                                defer.resolve(result);
                            }
                        })
                        .fail(new PromiseVoidCallback<PromiseException>() {
                            @Override
                            public void handleResult(PromiseException error) throws Exception {
                                defer.reject(error);
                            }
                        });
                } catch (Exception e) {
                    defer.reject(e);
                }
            }
        });
        return defer;
    }

    public abstract Promise<R> processResultOnUiThread(T result) throws Exception;
}
