/*
 * Stand-in for Crittercism's callback type.
 */
package com.crittercism.app;

public interface CrittercismCallback<T> {

    void onDataReceived(T data);
}
