// Stand-in for BRVAH's generated data binding mapper, which BaseRecyclerViewAdapterHelper 3.0.14's
// classes.jar does not contain although the app's DataBinderMapperImpl instantiates it. No layouts.
package com.chad.library;

import androidx.databinding.DataBinderMapper;

public class DataBinderMapperImpl extends DataBinderMapper {
}
