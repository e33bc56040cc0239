package com.ixlerel.dev17179.app820909;

/**
 * Callback of a MetadataTask: told when the fetch starts and given its result on the main thread.
 */
public interface ResultCallback {

    void pending();

    void success(Object result);
}
