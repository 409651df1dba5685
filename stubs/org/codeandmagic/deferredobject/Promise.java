// Stand-in for the deferred-object library (not served by any registry reachable here); the work is handed on to jdeferred.
package org.codeandmagic.deferredobject;

/**
 * A value that comes later. A callback added after the promise settled runs at once.
 */
public interface Promise<Resolved, Rejected, Progress> {
    Promise<Resolved, Rejected, Progress> then(ResolveCallback<Resolved> onResolve);

    Promise<Resolved, Rejected, Progress> then(ResolveCallback<Resolved> onResolve,
                                               RejectCallback<Rejected> onReject,
                                               ProgressCallback<Progress> onProgress);

    Promise<Resolved, Rejected, Progress> fail(RejectCallback<Rejected> onReject);

    Promise<Resolved, Rejected, Progress> progress(ProgressCallback<Progress> onProgress);

    Promise<Resolved, Rejected, Progress> always(CompleteCallback<Resolved, Rejected> onComplete);

    boolean isResolved();

    boolean isRejected();

    boolean isPending();
}
