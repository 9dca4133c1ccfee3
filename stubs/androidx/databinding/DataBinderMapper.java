// Stand-in for the data binding runtime's DataBinderMapper (only what the app's DataBinderMapperImpl uses).
package androidx.databinding;

import java.util.Collections;
import java.util.List;

public abstract class DataBinderMapper {
    /** Mappers of library modules this mapper depends on; none by default. */
    public List<DataBinderMapper> collectDependencies() {
        return Collections.emptyList();
    }
}
