/*
 * Exposes one volatile static token, visible across threads, which starts null.
 */
package app.state;

public abstract class SharedState {

    public static volatile String currentToken;

    public static String getCurrentToken() {
        return currentToken;
    }
}
