/*
 * Stand-in for the Cocos2d-x JavaScript bridge. The game's scripts are not here, so the script
 * text that would run is written to the log under the tag "JSB".
 */
package org.cocos2dx.lib;

import android.util.Log;

public class Cocos2dxJavascriptJavaBridge {

    public static void evalString(String value) {
        Log.i("JSB", value);
    }
}
