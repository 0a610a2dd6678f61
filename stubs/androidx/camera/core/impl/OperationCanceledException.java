// Stand-in for the camera library's exception for an operation cancelled by an inactive control.
package androidx.camera.core.impl;

public final class OperationCanceledException extends Exception {
    public OperationCanceledException(String message) {
        super(message);
    }
}
