// Stand-in for the camera library's camera control: activated with a session, deactivated by deactivate().
package androidx.camera.core.impl;

public interface CameraControl {
    void activate(CaptureSession session);

    void deactivate();
}
