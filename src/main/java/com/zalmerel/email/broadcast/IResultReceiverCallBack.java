/*
 * Generic result callback that receives either a typed success value or an exception.
 */
package com.zalmerel.email.broadcast;

public interface IResultReceiverCallBack<T> {
    void onSuccess(T t);
    void onError(Exception e);
}
