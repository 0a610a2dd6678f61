// Stand-in for the Flutter engine's method call reply.
package plugin;

public interface PendingResult {
    void success(Object result);

    void error(String errorCode, String errorMessage, Object errorDetails);

    void notImplemented();
}
