// Stand-in for the host platform (stubs/, not the real platform).
package kd.bos.form.events;

import java.util.List;
import java.util.Map;

public class FilterContainerSearchClickArgs {
    private final Map<String, List<Object>> currentCommonFilter;
    private final Map<String, Object> fastFilterValues;

    public FilterContainerSearchClickArgs(Map<String, List<Object>> currentCommonFilter, Map<String, Object> fastFilterValues) {
        this.currentCommonFilter = currentCommonFilter;
        this.fastFilterValues = fastFilterValues;
    }

    public Map<String, List<Object>> getCurrentCommonFilter() {
        return currentCommonFilter;
    }

    public Map<String, Object> getFastFilterValues() {
        return fastFilterValues;
    }
}
