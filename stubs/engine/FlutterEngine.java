// Stand-in for the Flutter engine: its Dart executor and its plugin registry.
package engine;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

import executor.DartExecutor;
import messaging.BinaryMessenger;
import plugin.ActivityAware;
import plugin.ActivityPluginBinding;
import plugin.FlutterPlugin;
import plugin.FlutterPluginBinding;

public final class FlutterEngine {
    public final DartExecutor dartExecutor = new DartExecutor(new BinaryMessenger());
    public final Plugins plugins = new Plugins();

    /** Attaches each added plugin to the engine and, once there is one, to the activity. */
    public final class Plugins {
        private final List<FlutterPlugin> added = new ArrayList<>();
        private Activity activity;

        public void add(FlutterPlugin plugin) {
            added.add(plugin);
            plugin.onAttachedToEngine(new FlutterPluginBinding(dartExecutor.messenger));
            attach(plugin);
        }

        public void attachToActivity(Activity activity) {
            this.activity = activity;
            added.forEach(this::attach);
        }

        private void attach(FlutterPlugin plugin) {
            if (activity != null && plugin instanceof ActivityAware aware) {
                aware.onAttachedToActivity(new ActivityPluginBinding(activity));
            }
        }
    }
}
