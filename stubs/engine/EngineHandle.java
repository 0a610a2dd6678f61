// Stand-in for the Flutter engine: its Dart executor and its plugin registry.
package engine;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

import executor.CodeExecutor;
import messaging.WriteResult;

public final class EngineHandle {
    public final CodeExecutor dartExecutor = new CodeExecutor(new WriteResult());
    public final Plugins plugins = new Plugins();

    /** Attaches each added plugin to the engine and, once there is one, to the activity. */
    public final class Plugins {
        private final List<o5.c_2> added = new ArrayList<>();
        private Activity activity;

        public void add(o5.c_2 plugin) {
            added.add(plugin);
            plugin.onAttachedToEngine(new o5.b_2(dartExecutor.messenger));
            attach(plugin);
        }

        public void attachToActivity(Activity activity) {
            this.activity = activity;
            added.forEach(this::attach);
        }

        private void attach(o5.c_2 plugin) {
            if (activity != null && plugin instanceof p5.a_2 aware) {
                aware.onAttachedToActivity(new S.n_2(activity));
            }
        }
    }
}
