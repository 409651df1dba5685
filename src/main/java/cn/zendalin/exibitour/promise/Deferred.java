package cn.zendalin.exibitour.promise;

import org.codeandmagic.deferredobject.AbstractPromise;

/**
 * 提供使用Promise(JQuery风格)异步回调的一个类。
 * <p>
 * 总的来说可以类似JQuery一样使用Promise写成链式调用，比如：
 * <p/>
 * <pre>
 * {@code
 * return Promise.when(loadProfile(user), THRESH, addFriend, 1 - THRESH)
 * .then(new PromiseVoidCallback<Object>() {
 *     public void handleResult(Object result) throws Exception {
 *         mMemberList.add(user);
 *         notifyDatasetChanged();
 *     }
 * });
 * }
 * </pre>
 * <p>
 * 其中的loadProfile和addFriend方法，可能会类似于：
 * <p/>
 * <pre>
 * {@code
 * public Promise<AVUser> addFriend(final AVUser user) {
 *     final Deferred<AVUser> defer = new Deferred<AVUser>();
 *     AVQuery<AVUser> query = mCurrentUser.getFollowersQuery();
 *     query.whereEqualTo(AVUtility.userField, user);
 *     query.countInBackground(new CountCallback() {
 *          public void done(int r, AVException ex) {
 *              if (ex != null) {
 *                  defer.reject(ex);
 *              } else if (r > 0) {
 *                  defer.reject(new PromiseException("Already added"));
 *              } else {
 *                  mCurrentUser.followInBackground(user.getObjectId(), new FollowCallback() {
 *                      public void done(AVObject avObject, AVException ex) {
 *                          if (ex != null) {
 *                              defer.reject(ex);
 *                          } else {
 *                              defer.resolve(null);
 *                          }
 *                      }
 *                  });
 *              }
 *          }
 *     });
 *     return defer;
 * }
 * }
 * </pre>
 *
 * @param <T> Resolved时携带的数据的类型，应该只在后面的callback里面使用
 */

public class Deferred<T> extends Promise<T> {
    /**
     * Each Deferred owns a fresh ProxyDeferred, so the casts in notify, resolve and reject below
     * always succeed.
     */
    public Deferred() {
        super(new ProxyDeferred<T, PromiseException, Float>());
    }

    /**
     * Progress is passed as a Float fraction; Promise.when combines two such fractions by weight.
     */
    public final void notify(Float progress) {
        ((ProxyDeferred<T, PromiseException, Float>)promise).notify(progress);
    }

    public final void resolve(T resolved) {
        ((ProxyDeferred<T, PromiseException, Float>)promise).resolve(resolved);
    }

    /**
     * Any exception is wrapped in a PromiseException unless it already is one, so reject callbacks
     * always see PromiseException.
     */
    public final void reject(Exception rejected) {
        PromiseException exp;
        if (rejected instanceof PromiseException)
            exp = (PromiseException)rejected;
        else
            exp = new PromiseException(rejected);
        ((ProxyDeferred<T, PromiseException, Float>)promise).reject(exp);
    }

    /**
     * Overrides only re-expose notify, resolve and reject through this subclass so Deferred can
     * call them; behaviour is the library's.
     */
    private static class ProxyDeferred<Resolved, Rejected, Progress> extends AbstractPromise<Resolved, Rejected, Progress> {
        @Override
        public final void notify(Progress progress) {
            super.notify(progress);
        }

        @Override
        public final void resolve(Resolved resolved) {
            super.resolve(resolved);
        }

        @Override
        public final void reject(Rejected rejected) {
            super.reject(rejected);
        }
    }
}
