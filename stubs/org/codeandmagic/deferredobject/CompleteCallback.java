// Stand-in for the deferred-object library (not served by any registry reachable here); the work is handed on to jdeferred.
package org.codeandmagic.deferredobject;

/**
 * Called once the promise settles; the value is null after a rejection and the error is null after
 * a resolution.
 */
public interface CompleteCallback<Resolved, Rejected> {
    void onComplete(Resolved resolved, Rejected rejected);
}
