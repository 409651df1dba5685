/*
 * Wraps an org.codeandmagic.deferredobject promise in a jQuery-style chain whose rejection type is
 * PromiseException and whose progress is a Float. then and fail each create a new Deferred and
 * register resolve, reject and progress listeners on the wrapped promise that forward into it.
 * Each runs its handler on one branch and passes the other branch through unchanged, and a promise
 * returned by the handler is chained into that Deferred. progress and always only attach listeners
 * and return this. The static factories build promises that are already settled, resolved by a
 * timer, or combined from two others.
 */
package cn.zendalin.exibitour.promise;

import android.os.Handler;
import android.os.Looper;

import org.codeandmagic.deferredobject.CompleteCallback;
import org.codeandmagic.deferredobject.RejectCallback;
import org.codeandmagic.deferredobject.ResolveCallback;

public class Promise<T> {
    /**
     * Protected so Deferred can cast it to its settable subclass.
     */
    protected org.codeandmagic.deferredobject.Promise<T, PromiseException, Float> promise;
    private T result;

    protected Promise(org.codeandmagic.deferredobject.Promise<T, PromiseException, Float> promise) {
        this.promise = promise;
        // Caches the resolved value so result() can return it synchronously; it stays null while
        // pending, after rejection, or when resolved with null.
        this.promise.then(new ResolveCallback<T>() {
            public void onResolve(T t) {
                result = t;
            }
        });
    }

    public boolean fulfilled() {
        return promise.isResolved();
    }

    public boolean rejected() {
        return promise.isRejected();
    }

    public boolean pending() {
        return promise.isPending();
    }

    public T result() {
        return result;
    }

    /**
     * Promises/A+ then. 添加回调。
     *
     * @param handler 当成功得到数据以后，将调用该方法
     * @param <R>     后续处理的返回类型，具体参考callback的说明
     * @return 参考<code>callback.processResult</code>注释
     */
    public <R> Promise<R> then(final PromiseCallback<T, R> handler) {
        // The returned promise settles only after the handler's own promise does, so a handler
        // that returns an async step delays everything chained after it.
        final Deferred<R> defer = new Deferred<R>();
        promise.then(new ResolveCallback<T>() {
            public void onResolve(T t) {
                try {
                    @SuppressWarnings("unchecked")
                    Promise<R> p = handler.processResult(t);
                    if (p == null) {
                        // 定义中说的，如果processResult返回null，
                        // 同样视为"谐振"，意味着执行还是会继续的
                        defer.resolve(null);
                    } else {
                        // Once the result is back, let's chain it up to defer
                        p.promise.then(new ResolveCallback<R>() {
                            @Override
                            public void onResolve(R result) {
                                defer.resolve(result);
                            }
                        }, new RejectCallback<PromiseException>() {
                            @Override
                            public void onReject(PromiseException rejected) {
                                defer.reject(rejected);
                            }
                        }, new org.codeandmagic.deferredobject.ProgressCallback<Float>() {
                            @Override
                            public void onProgress(Float progress) {
                                defer.notify(progress);
                            }
                        });
                    }
                } catch (Exception ex) {
                    // A throwing handler rejects the downstream promise; a PromiseException is
                    // passed on as is so its message and cause survive, and anything else becomes
                    // the cause of a new one.
                    if (ex instanceof PromiseException) {
                        defer.reject((PromiseException)ex);
                    } else {
                        defer.reject(new PromiseException(ex));
                    }
                }
            }
        });
        // Rejections skip the handler and go straight downstream, so one fail at the end of a then
        // chain catches an error from any step.
        promise.fail(new RejectCallback<PromiseException>() {
            @Override
            public void onReject(PromiseException rejected) {
                defer.reject(rejected);
            }
        });
        // Progress from the source is forwarded too, and once the handler returns a promise its
        // progress is forwarded as well, so downstream sees both streams.
        promise.progress(new org.codeandmagic.deferredobject.ProgressCallback<Float>() {
            @Override
            public void onProgress(Float progress) {
                defer.notify(progress);
            }
        });
        return defer;
    }

    /**
     * JQuery风格的done。和then没差
     *
     * @param handler 说明参考<code>then</code>
     * @param <R>     说明参考<code>then</code>
     * @return 说明参考<code>then</code>
     */
    public <R> Promise<R> done(final PromiseCallback<T, R> handler) {
        return then(handler);
    }

    /**
     * JQuery风格的progress。指定进度回调
     *
     * @param progressCallback 进度变化的时候调用
     * @return this
     */
    public Promise<T> progress(final ProgressCallback progressCallback) {
        promise.progress(new org.codeandmagic.deferredobject.ProgressCallback<Float>() {
            @Override
            public void onProgress(Float progress) {
                progressCallback.onProgress(progress);
            }
        });
        // Returns this rather than a new promise, so the listener does not change what later chain
        // steps receive.
        return this;
    }

    /**
     * JQuery风格的fail。只处理异常
     *
     * @param handler 说明参考<code>then</code>
     * @return 说明参考<code>then</code>
     */
    public Promise<T> fail(final PromiseCallback<PromiseException, T> handler) {
        final Deferred<T> defer = new Deferred<T>();

        // Success bypasses the handler, so fail can sit in the middle of a chain without
        // swallowing values.
        promise.then(new ResolveCallback<T>() {
            public void onResolve(T t) {
                // Fail won't handle non-exception situation
                defer.resolve(t);
            }
        });
        promise.fail(new RejectCallback<PromiseException>() {
            public void onReject(PromiseException result) {
                try {
                    // The handler can recover: returning a fulfilled promise, or null, turns the
                    // rejection into success for the next step, while rethrowing or returning a
                    // rejected promise keeps the chain failed.
                    Promise<T> p = handler.processResult(result);
                    if (p == null) {
                        // 定义中说的，如果processResult返回null，
                        // 同样视为"谐振"，意味着执行还是会继续的
                        defer.resolve(null);
                    } else {
                        // Once the result is back, let's chain it up to defer
                        p.promise.then(new ResolveCallback<T>() {
                            @Override
                            public void onResolve(T result) {
                                defer.resolve(result);
                            }
                        }, new RejectCallback<PromiseException>() {
                            @Override
                            public void onReject(PromiseException rejected) {
                                defer.reject(rejected);
                            }
                        }, new org.codeandmagic.deferredobject.ProgressCallback<Float>() {
                            @Override
                            public void onProgress(Float progress) {
                                defer.notify(progress);
                            }
                        });
                    }
                } catch (Exception ex) {
                    if (ex instanceof PromiseException) {
                        defer.reject((PromiseException)ex);
                    } else {
                        defer.reject(new PromiseException(ex));
                    }
                }
            }
        });
        promise.progress(new org.codeandmagic.deferredobject.ProgressCallback<Float>() {
            @Override
            public void onProgress(Float progress) {
                defer.notify(progress);
            }
        });
        return defer;
    }

    /**
     * JQuery风格的always回调，什么都不处理
     *
     * @param callback 结束以后进行回调
     * @return this
     */
    public Promise<T> always(final PromiseCompleteCallback callback) {
        // Fires on either outcome; neither the value nor the exception is passed to the callback.
        promise.always(new CompleteCallback<T, PromiseException>() {
            @Override
            public void onComplete(T t, PromiseException exception) {
                callback.onComplete();
            }
        });
        return this;
    }

    /**
     * 将一个有结果的Promise转换为一个无结果的Promise，异常和进度保持不变
     *
     * @return 返回一个新的Promise，结果为null
     */
    public Promise<Void> voidify() {
        // The empty handler returns null through PromiseVoidCallback, so the new promise resolves
        // with null while rejections and progress pass through then unchanged.
        return then(new PromiseVoidCallback<T>() {
            @Override
            public void handleResult(T result) throws Exception {
            }
        });
    }

    //region Factories
    public static <T> Promise<T> fulfilled(T result) {
        // Already settled when returned, so fulfilled() and result() report the value at once.
        Deferred<T> defer = new Deferred<T>();
        defer.resolve(result);
        return defer;
    }

    public static <T> Promise<T> rejected(Exception ex) {
        Deferred<T> defer = new Deferred<T>();
        // An existing PromiseException is kept as is; any other exception becomes its cause.
        if (ex instanceof PromiseException) {
            defer.reject((PromiseException)ex);
        } else {
            defer.reject(new PromiseException(ex));
        }
        return defer;
    }

    /**
     * Resolves with null and never rejects. The delay is truncated to whole milliseconds: 3.0f
     * gives 3000 ms and 0.0015f gives 1 ms. The Handler uses the calling thread's Looper, so the
     * call must come from a thread that has one, and the resolve then runs on that thread.
     */
    public static Promise<Void> timeout(float seconds) {
        final Deferred<Void> defer = new Deferred<Void>();

        Handler handler = new Handler(Looper.myLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                defer.resolve(null);
            }
        }, (long)(seconds * 1000));

        return defer;
    }

    /**
     * Resolves with a two-slot array holding p1's value then p2's value once both resolve, and
     * rejects when either rejects; progress1 and progress2 are integer weights for the combined
     * progress.
     */
    public static <T1 extends TR, T2 extends TR, TR> Promise<TR[]> when
            (Promise<T1> p1, final int progress1, Promise<T2> p2, final int progress2) {
        final Deferred<TR[]> res = new Deferred<TR[]>();

        final TR[] resArr = (TR[])new Object[2];
        // Shared by both handlers: each writes its value before its flag and then checks the other
        // flag, so whichever side finishes second resolves the result, in either order.
        final boolean fulfilled[] = new boolean[2];

        p1.then(new PromiseVoidCallback<T1>() {
            @Override
            public void handleResult(T1 result) throws Exception {
                resArr[0] = result;
                fulfilled[0] = true;
                if (fulfilled[1]) {
                    res.resolve(resArr);
                }
            }
        }).fail(new PromiseVoidCallback<PromiseException>() {
            @Override
            public void handleResult(PromiseException result) throws Exception {
                res.reject(result);
            }
        });

        p2.then(new PromiseVoidCallback<T2>() {
            @Override
            public void handleResult(T2 result) throws Exception {
                resArr[1] = result;
                fulfilled[1] = true;
                if (fulfilled[0]) {
                    res.resolve(resArr);
                }
            }
        }).fail(new PromiseVoidCallback<PromiseException>() {
            @Override
            public void handleResult(PromiseException result) throws Exception {
                res.reject(result);
            }
        });

        // When both weights are zero the division below would be by zero, so no combined progress
        // is reported then.
        if (progress1 + progress2 > 0) {
            final float progress[] = {0.0f, 0.0f};
            p1.progress(new ProgressCallback() {
                @Override
                public void onProgress(float o) {
                    progress[0] = o;
                    // Weighted mean of the latest value from each side; with weights 1 and 3, p1
                    // at 0.5 and p2 at 0, this gives (0.5*1 + 0*3)/4 = 0.125.
                    res.notify((progress[0] * progress1 + progress[1] * progress2) / (progress1 + progress2));
                }
            });
            p2.progress(new ProgressCallback() {
                @Override
                public void onProgress(float o) {
                    progress[1] = o;
                    res.notify((progress[0] * progress1 + progress[1] * progress2) / (progress1 + progress2));
                }
            });
        }

        return res;
    }
    //endregion
}
