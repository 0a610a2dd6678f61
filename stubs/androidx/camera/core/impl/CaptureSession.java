// Stand-in for a camera capture session (the camera is a device): keeps the options applied to it.
package androidx.camera.core.impl;

public final class CaptureSession {
    public final OptionsBundle options = new OptionsBundle();
}
