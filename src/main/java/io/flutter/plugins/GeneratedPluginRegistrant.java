package io.flutter.plugins;

import app.screencapture.ScreenCapturePlugin;

import engine.FlutterEngine;

/** The app's plugin registrant: adds each plugin to the engine. */
public final class GeneratedPluginRegistrant {
    private GeneratedPluginRegistrant() {
    }

    public static void registerWith(FlutterEngine engine) {
        engine.plugins.add(new ScreenCapturePlugin());
    }
}
