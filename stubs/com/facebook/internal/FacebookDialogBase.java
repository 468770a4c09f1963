/*
 * Stand-in for the Facebook SDK's dialogs: showing content succeeds at once, with the result
 * that the dialog makes from it.
 */
package com.facebook.internal;

import android.util.Log;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;

public abstract class FacebookDialogBase<CONTENT, RESULT> {
    private FacebookCallback<RESULT> callback;

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<RESULT> callback) {
        this.callback = callback;
    }

    public void show(CONTENT content) {
        Log.i("Facebook", getClass().getSimpleName() + " shown: " + content);
        callback.onSuccess(resultFor(content));
    }

    protected abstract RESULT resultFor(CONTENT content);
}
