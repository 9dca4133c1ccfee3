/*
 * Gives each tab fragment a fixed life cycle. onAttach stores the context and host activity,
 * onCreateView inflates getLayoutId, onViewCreated binds ButterKnife and calls initViews, and
 * onDestroyView unbinds. EventBus registration is opt-in through registerEventBus and is undone in
 * onDestroy, which comes after the view is gone, so subscribers keep getting events while the view
 * is destroyed.
 */
package com.pridenor.minimalist.scanning.base;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import org.greenrobot.eventbus.EventBus;

import butterknife.ButterKnife;
import butterknife.Unbinder;

/**
 * Base of the main screen's tabs: the view comes from getLayoutId, ButterKnife binds it, then
 * initViews runs.
 */
public abstract class BaseFragment extends Fragment {
    /**
     * Set in onAttach; null before the fragment is attached.
     */
    protected Context mContext;
    protected FragmentActivity mActivity;
    protected FragmentActivity activity;
    private Unbinder unbinder;

    protected abstract int getLayoutId();

    protected abstract void initViews();

    /**
     * Loads what the tab shows before its views are filled; nothing by default.
     */
    protected void initData() {
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        mContext = context;
        // requireActivity throws when there is no host activity.
        mActivity = requireActivity();
        activity = mActivity;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the view to the container
        // itself.
        return inflater.inflate(getLayoutId(), container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        unbinder = ButterKnife.bind(this, view);
        initViews();
    }

    /**
     * Registers this tab with EventBus for its @Subscribe methods; onDestroy unregisters it.
     */
    protected void registerEventBus() {
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public void onDestroyView() {
        if (unbinder != null) {
            unbinder.unbind();
            // Cleared because ButterKnife throws on a second unbind of the same Unbinder; a
            // recreated view gets a new one.
            unbinder = null;
        }
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }
}
