/*
 * Lets the user pick a study room to share a link into. The link is taken out of shared text
 * passed in the arguments. init first turns that text into mURL, then fills a vertical list
 * through the adapter. Tapping a row opens a new-post screen with that room's id and the URL.
 */
package com.veltadex.moocmate.ui.fragment.share;

import android.net.Uri;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;

import com.veltadex.moocmate.R;
import com.veltadex.moocmate.core.util.TextUtil;
import com.veltadex.moocmate.ui.adapter.ShareToMOOCAdapter;
import com.veltadex.moocmate.ui.fragment.BaseFragment;
import com.veltadex.moocmate.ui.fragment.post.PostNewShareLinkFragment;

public class ShareToMOOCFragment extends BaseFragment {
    private static final String TAG = "ShareToMOOCFragment";
    private SwipeRefreshLayout mRefreshLayout;
    private RecyclerView mList;
    ShareToMOOCAdapter mAdapter;
    String mURL;

    /**
     * The shared text is stored under the "text" argument key, which initURL reads back.
     */
    public static ShareToMOOCFragment newInstance(String shareInfo) {

        Bundle args = new Bundle();

        ShareToMOOCFragment fragment = new ShareToMOOCFragment();
        args.putString("text", shareInfo);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public String getPageTag() {
        return TAG;
    }

    @Override
    protected int getLayoutViewId() {
        return R.layout.fragment_share_to_mooc;
    }

    @Override
    protected void init() {
        // Runs before the list is wired so that mURL is ready for any item click.
        initURL();

        mList = (RecyclerView) rootView.findViewById(R.id.recyclerView);
        mAdapter = new ShareToMOOCAdapter(mActivity);
        mList.setLayoutManager(new LinearLayoutManager(mActivity));
        mList.setAdapter(mAdapter);

        mAdapter.setOnItemClickListener(itemClick);
    }

    @Override
    public Config getConfig() {
        return new Config.Builder().hasToolbar(true).hasToolbarShadow(true).build();
    }

    @Override
    protected String getTitle() {
        return "选择要分享的自习室";
    }

    private ShareToMOOCAdapter.OnItemClickListener itemClick =
            new ShareToMOOCAdapter.OnItemClickListener() {

                @Override
                public void onItemClick(int position) {
                    // The room id comes from the adapter item at the tapped position; mURL may be
                    // empty here if no link was found.
                    PostNewShareLinkFragment.newInstance(mAdapter.getItem(position).getId(), mURL, true).showMe();
                }
            };

    /* 从分享文本中提取链接，缺少协议时补上http:// */
    private void initURL() {
        // Stays empty when there are no arguments or no link is parsed out, and the post screen
        // then receives the empty string.
        String url = "";

        Bundle arguments = getArguments();

        if (arguments != null) {
            url = TextUtil.parseUrl(arguments.getString("text"));


            if (!TextUtil.isEmpty(url)) {
                Uri uri = Uri.parse(url);
                if (!TextUtils.isEmpty(uri.getScheme())) {
                    url = uri.toString();
                } else {
                    url = "http://" + url;
                }
            }
        }

        mURL = url;
    }
}
