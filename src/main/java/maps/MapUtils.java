package maps;

import app.screencapture.ScreenCapturePlugin;

import engine.EngineHandle;

/** The app's plugin registrant: adds each plugin to the engine. */
public final class MapUtils {
    private MapUtils() {
    }

    public static void registerPlugins(EngineHandle engine) {
        engine.plugins.add(new ScreenCapturePlugin());
    }
}
