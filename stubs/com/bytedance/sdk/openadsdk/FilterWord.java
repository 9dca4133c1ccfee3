// Stand-in for the Pangle ad SDK (openadsdk), written from this app's callers; not the real SDK.
package com.bytedance.sdk.openadsdk;

import java.util.ArrayList;
import java.util.List;

/** One dislike reason, optionally with second-level options. */
public class FilterWord {
    private final String name;
    private List<FilterWord> options;

    public FilterWord(String name) {
        this.name = name;
    }

    public String getName() { return name; }
    /** Null when there are no second-level options. */
    public List<FilterWord> getOptions() { return options; }
    public boolean hasSecondOptions() { return options != null && !options.isEmpty(); }

    public FilterWord addOption(FilterWord option) {
        if (options == null) options = new ArrayList<>();
        options.add(option);
        return this;
    }

    @Override
    public String toString() { return name; }
}
