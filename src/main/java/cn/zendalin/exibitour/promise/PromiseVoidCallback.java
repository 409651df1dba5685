/*
 * Adapts a handler that only has side effects to PromiseCallback by returning null, which then
 * treats as resolving the next promise with null.
 */
package cn.zendalin.exibitour.promise;

/**
 * 后续的处理非Promise但结束的情况
 */
public abstract class PromiseVoidCallback<T> implements PromiseCallback<T, Void> {
    abstract public void handleResult(T result) throws Exception;

    public Promise<Void> processResult(T result) throws Exception {
        handleResult(result);
        return null;
    }
}
