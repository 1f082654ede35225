/*
 * A page with a toolbar, a fixed title and the fragment_test layout; init does nothing, so it
 * shows only what that layout holds.
 */
package com.veltadex.moocmate.ui.fragment;

import com.veltadex.moocmate.R;

/**
 * Empty test page opened from the debug screen's "测试页" row.
 */
public class TestFragment extends BaseFragment {

    @Override
    public Config getConfig() {
        return new Config.Builder().hasToolbar(true).build();
    }

    @Override
    protected String getTitle() {
        return "测试页";
    }

    @Override
    protected int getLayoutViewId() {
        return R.layout.fragment_test;
    }

    @Override
    protected void init() {
    }
}
