// Stand-in for the deferred-object library (not served by any registry reachable here); the work is handed on to jdeferred.
package org.codeandmagic.deferredobject;

import org.jdeferred.AlwaysCallback;
import org.jdeferred.impl.DeferredObject;

/**
 * Keeps its state and callbacks in a jdeferred DeferredObject; subclasses settle it through
 * notify, resolve and reject.
 */
public abstract class AbstractPromise<Resolved, Rejected, Progress> implements Promise<Resolved, Rejected, Progress> {
    private final DeferredObject<Resolved, Rejected, Progress> deferred = new DeferredObject<>();

    @Override
    public Promise<Resolved, Rejected, Progress> then(ResolveCallback<Resolved> onResolve) {
        deferred.done(onResolve::onResolve);
        return this;
    }

    @Override
    public Promise<Resolved, Rejected, Progress> then(ResolveCallback<Resolved> onResolve,
                                                      RejectCallback<Rejected> onReject,
                                                      ProgressCallback<Progress> onProgress) {
        deferred.then(onResolve::onResolve, onReject::onReject, onProgress::onProgress);
        return this;
    }

    @Override
    public Promise<Resolved, Rejected, Progress> fail(RejectCallback<Rejected> onReject) {
        deferred.fail(onReject::onReject);
        return this;
    }

    @Override
    public Promise<Resolved, Rejected, Progress> progress(ProgressCallback<Progress> onProgress) {
        deferred.progress(onProgress::onProgress);
        return this;
    }

    @Override
    public Promise<Resolved, Rejected, Progress> always(final CompleteCallback<Resolved, Rejected> onComplete) {
        deferred.always(new AlwaysCallback<Resolved, Rejected>() {
            @Override
            public void onAlways(org.jdeferred.Promise.State state, Resolved resolved, Rejected rejected) {
                onComplete.onComplete(resolved, rejected);
            }
        });
        return this;
    }

    @Override
    public boolean isResolved() {
        return deferred.isResolved();
    }

    @Override
    public boolean isRejected() {
        return deferred.isRejected();
    }

    @Override
    public boolean isPending() {
        return deferred.isPending();
    }

    protected void notify(Progress progress) {
        deferred.notify(progress);
    }

    protected void resolve(Resolved resolved) {
        deferred.resolve(resolved);
    }

    protected void reject(Rejected rejected) {
        deferred.reject(rejected);
    }
}
