package com.veltadex.moocmate.ui.widget.pulltorefresh.util;

/**
 * The ultra-ptr library's display helper (dp2px); MoocGlassesHeaderView initialises it.
 */
public class PtrLocalDisplay extends in.srain.cube.views.ptr.util.PtrLocalDisplay {
}
