// Stand-in for the camera library's session config; options is its option bundle.
package androidx.camera.core.impl;

public final class SessionConfig {
    public final OptionsBundle options;

    public SessionConfig(OptionsBundle options) {
        this.options = options;
    }
}
