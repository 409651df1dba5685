package cn.zendalin.exibitour.promise;

/**
 * 进行回调。
 * <p/>
 * 提供一个<code>Promise</code>类似JQuery的实现。
 *
 * @param <T> 输入的结果的类型
 * @param <R> 返回的Promise携带的结果的类型
 */
public interface PromiseCallback<T, R> {
    /**
     * 进行后续操作。返回的Promise可以是fulfilled的或者rejected的。
     * <p>
     * 若该callback抛出异常，则后续pending的promise都会变成rejected的（注意处理异常）；
     * 若返回null，则后续的promise以null为结果变成fulfilled的（注意类型）
     *
     * @param result 结果
     * @return 执行结束后的返回Promise
     */
    Promise<R> processResult(T result) throws Exception;
}
