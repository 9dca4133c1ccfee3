// Stand-in for the data binding baseAdapters module mapper (generated code; that module has no layouts).
package androidx.databinding.library.baseAdapters;

import androidx.databinding.DataBinderMapper;

public class DataBinderMapperImpl extends DataBinderMapper {
}
