// Stand-in for the camera library's Config (CameraX is not served here): options and their priority.
package androidx.camera.core.impl;

public interface Config {
    final class Option<T> {
        public final String id;

        public Option(String id) {
            this.id = id;
        }

        @Override
        public String toString() {
            return id;
        }
    }

    enum OptionPriority {
        ALWAYS_OVERRIDE
    }
}
