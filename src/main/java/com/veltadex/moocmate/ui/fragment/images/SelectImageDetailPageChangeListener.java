/*
 * Keeps the fragment's current position in step with the pager and refreshes the title and
 * checkbox each time a page is selected; scroll callbacks do nothing.
 */
package com.veltadex.moocmate.ui.fragment.images;

import android.support.v4.view.ViewPager;

class SelectImageDetailPageChangeListener implements ViewPager.OnPageChangeListener {
    final SelectImageDetailFragment fragment;

    SelectImageDetailPageChangeListener(SelectImageDetailFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        // The click listener reads mPosition to pick which image the checkbox toggles, so it is
        // updated before the display refresh.
        fragment.mPosition = position;
        fragment.updateStatus(position);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

}
