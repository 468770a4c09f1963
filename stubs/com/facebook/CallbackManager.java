/*
 * Stand-in for the Facebook SDK's callback manager. The stand-in dialogs answer at once, so there
 * is no activity result for it to route.
 */
package com.facebook;

import android.content.Intent;

public class CallbackManager {

    // The stand-in's login and dialogs answer at once and wait on no activity result.
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public static class Factory {

        public static CallbackManager create() {
            return new CallbackManager();
        }
    }
}
