// Stand-in for the Flutter engine's activity plugin binding; p is the activity.
package S;

import android.app.Activity;

public final class n_2 implements p5.b_2 {
    public final Activity p;

    public n_2(Activity activity) {
        this.p = activity;
    }
}
