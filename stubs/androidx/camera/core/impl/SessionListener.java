// Stand-in for the camera library's session listener, handed in by the camera's owner.
package androidx.camera.core.impl;

public interface SessionListener {
    void c(CameraImpl camera);

    void b(CameraImpl camera, OptionsBundle config);
}
