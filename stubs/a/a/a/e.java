/*
 * Stand-in for the Autobahn websocket library's connection exception, under the obfuscated name
 * the project's Connection uses.
 */
package a.a.a;

public class e extends Exception {

    public e(String message) {
        super(message);
    }
}
