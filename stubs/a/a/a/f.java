/*
 * Stand-in for the Autobahn websocket library's connection handler, under the obfuscated name the
 * project's Connection uses. Its methods are called on the main looper.
 */
package a.a.a;

public interface f {

    void onOpen();

    void onTextMessage(String payload);

    void onClose(int code, String reason);
}
