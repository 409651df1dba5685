/*
 * Wraps an AVQuery in a chainable builder and turns its callback fetches into Promises. Every
 * filter, sort, include and cache-policy method passes the underlying call's result to a new
 * Query, so calls chain, as in Exibit.query().withId(id).useCacheFirst().first(). first and all
 * start the background fetch and return a Deferred. The SDK callback later resolves it with the
 * result or rejects it with the AVException wrapped in a PromiseException.
 */
package cn.zendalin.exibitour.models;

import cn.zendalin.exibitour.promise.Deferred;
import cn.zendalin.exibitour.promise.Promise;
import cn.zendalin.exibitour.promise.PromiseException;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVGeoPoint;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.FindCallback;
import com.avos.avoscloud.GetCallback;

import java.util.List;

public class Query<T extends AVObject> {
    AVQuery<T> query;
    public Query(String className) {
        query = new AVQuery<T>(className);
    }

    /**
     * Used by the builder methods to wrap the AVQuery they get back.
     */
    private Query(AVQuery<T> query) {
        this.query = query;
    }

    public Query<T> whereNear(String key, AVGeoPoint point) {
        return new Query<T>(query.whereNear(key, point));
    }

    public Query<T> whereEqualTo(String key, Object obj) {
        return new Query<T>(query.whereEqualTo(key, obj));
    }

    public Query<T> whereGreaterThan(String key, Object obj) {
        return new Query<T>(query.whereGreaterThan(key, obj));
    }

    public Query<T> orderByDescending(String key) {
        return new Query<T>(query.orderByDescending(key));
    }

    public Query<T> orderByAscending(String key) {
        return new Query<T>(query.orderByAscending(key));
    }

    public Query<T> withId(String id) {
        // Filters on the built-in objectId field.
        return whereEqualTo("objectId", id);
    }

    public Query<T> includeKey(String key) {
        return new Query<T>(query.include(key));
    }

    public Query<T> useNetworkFirst() {
        // Tries the network and falls back to the cached result when the request fails.
        return new Query<T>(query.setCachePolicy(AVQuery.CachePolicy.NETWORK_ELSE_CACHE));
    }

    public Query<T> useCacheFirst() {
        // Answers from the local cache when a cached result exists, otherwise from the network.
        return new Query<T>(query.setCachePolicy(AVQuery.CachePolicy.CACHE_ELSE_NETWORK));
    }

    /**
     * Queries the network only, never the cache.
     */
    public Query<T> useNetworkOnly() {
        return new Query<T>(query.setCachePolicy(AVQuery.CachePolicy.NETWORK_ONLY));
    }

    public Promise<T> first() {
        final Deferred<T> promise = new Deferred<T>();
        // Sends the request and returns at once; the callback settles the promise later.
        query.getFirstInBackground(new GetCallback<T>() {
            @Override
            public void done(T t, AVException e) {
                if (e == null) {
                    promise.resolve(t);
                } else {
                    promise.reject(new PromiseException(e));
                }
            }
        });
        return promise;
    }

    public Promise<List<T>> all() {
        final Deferred<List<T>> promise = new Deferred<List<T>>();
        query.findInBackground(new FindCallback<T>() {
            @Override
            public void done(List<T> ts, AVException e) {
                if (e == null) {
                    promise.resolve(ts);
                } else {
                    promise.reject(new PromiseException(e));
                }
            }
        });
        return promise;
    }
}
