// Stand-in for the Flutter engine's activity plugin binding.
package plugin;

import android.app.Activity;

public final class ActivityPluginBinding {
    public final Activity activity;

    public ActivityPluginBinding(Activity activity) {
        this.activity = activity;
    }
}
