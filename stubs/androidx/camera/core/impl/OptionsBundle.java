// Stand-in for the camera library's option bundle: holds options and their values.
package androidx.camera.core.impl;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public final class OptionsBundle {
    private final Map<Config.Option<?>, Object> values = new LinkedHashMap<>();

    public Set<Config.Option<?>> listOptions() {
        return values.keySet();
    }

    public Object retrieveOption(Config.Option<?> option) {
        return values.get(option);
    }

    /** Inserts a value; under ALWAYS_OVERRIDE a later value replaces an earlier one. */
    public <T> void insertOption(Config.Option<T> option, Config.OptionPriority priority, T value) {
        values.put(option, value);
    }

    @Override
    public String toString() {
        return values.toString();
    }
}
