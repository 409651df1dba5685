// Stand-in for the deferred-object library (not served by any registry reachable here); the work is handed on to jdeferred.
package org.codeandmagic.deferredobject;

public interface ResolveCallback<Resolved> {
    void onResolve(Resolved resolved);
}
