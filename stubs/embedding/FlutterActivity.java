// Stand-in for the Flutter engine's activity; the engine itself can't be had here.
package embedding;

import android.app.Activity;
import android.os.Bundle;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleRegistry;

import engine.FlutterEngine;

public class FlutterActivity extends Activity implements LifecycleOwner {
    /** An engine handed in by a host; none is here, so it stays null. */
    public Delegate delegate;
    public FlutterEngine engine;
    private final LifecycleRegistry lifecycle = LifecycleRegistry.createUnsafe(this);

    public static final class Delegate {
        public Host host;
    }

    public static final class Host {
        public boolean providesEngine;
    }

    @Override
    public Lifecycle getLifecycle() {
        return lifecycle;
    }

    /**
     * Empty here; Flutter's default registers the generated plugins unless the engine came from a
     * host.
     */
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A new engine is made on each create here; Flutter's activity can instead use a cached or
        // provided engine.
        engine = new FlutterEngine();
        configureFlutterEngine(engine);
        engine.plugins.attachToActivity(this);
        lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_CREATE);
    }

    @Override
    protected void onStart() {
        super.onStart();
        lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_START);
    }

    @Override
    protected void onResume() {
        super.onResume();
        lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_RESUME);
    }

    @Override
    protected void onPause() {
        lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE);
        super.onPause();
    }

    @Override
    protected void onStop() {
        lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_STOP);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        if (engine != null) {
            lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_DESTROY);
        }
        super.onDestroy();
    }
}
