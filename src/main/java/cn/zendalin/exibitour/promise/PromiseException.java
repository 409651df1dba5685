/*
 * Exception type carried by every rejection; Deferred.reject and the Promise factories wrap any
 * other exception as its cause.
 */
package cn.zendalin.exibitour.promise;

public class PromiseException extends Exception {
    public PromiseException() {}

    public PromiseException(String detailMessage) {
        super(detailMessage);
    }

    public PromiseException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

    public PromiseException(Throwable throwable) {
        super(throwable);
    }
}
