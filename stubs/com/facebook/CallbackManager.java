/*
 * Stand-in for the Facebook SDK's callback manager. The stand-in dialogs answer at once, so there
 * is no activity result for it to route.
 */
package com.facebook;

public class CallbackManager {

    public static class Factory {

        public static CallbackManager create() {
            return new CallbackManager();
        }
    }
}
