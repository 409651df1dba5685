// Stand-in for the deferred-object library (not served by any registry reachable here); the work is handed on to jdeferred.
package org.codeandmagic.deferredobject;

public interface RejectCallback<Rejected> {
    void onReject(Rejected rejected);
}
