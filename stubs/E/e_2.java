// Stand-in for the camera library's option bundle: holds options and their values.
package E;

import androidx.camera.core.impl.Config;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public final class e_2 {
    private final Map<Config.Option<?>, Object> values = new LinkedHashMap<>();

    public Set<Config.Option<?>> f() {
        return values.keySet();
    }

    public Object e(Config.Option<?> option) {
        return values.get(option);
    }

    /** Inserts a value; under ALWAYS_OVERRIDE a later value replaces an earlier one. */
    public <T> void z(Config.Option<T> option, Config.OptionPriority priority, T value) {
        values.put(option, value);
    }

    @Override
    public String toString() {
        return values.toString();
    }
}
