/*
 * Forms the base for the app's fragments. It wraps a subclass's layout in a shared frame with an
 * optional toolbar shaped by getConfig, and it ties the lifecycle to local broadcasts, back-stack
 * changes, page analytics and a queue of deferred tasks. onCreate builds the event handler, task
 * queue and receiver. onCreateView inflates the frame only once and returns the same tree when the
 * view is created again. onStart and onStop register and unregister the receiver and the
 * back-stack listener as a pair. showMe posts the fragment as a message to the splash or main
 * activity handler.
 */
package com.veltadex.moocmate.ui.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Message;
import android.support.annotation.DrawableRes;
import android.support.annotation.IdRes;
import android.support.annotation.LayoutRes;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.veltadex.moocmate.MoocMate;
import com.veltadex.moocmate.R;
import com.veltadex.moocmate.core.util.EventHandler;
import com.veltadex.moocmate.core.util.EventProcessor;
import com.veltadex.moocmate.core.util.GKLog;
import com.veltadex.moocmate.core.util.HandlerUtil;
import com.veltadex.moocmate.core.util.KeyboardUtil;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.analytics.MobclickAgent;

import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;

public abstract class BaseFragment extends Fragment {

    /**
     * The modes are distinct bits (1, 2, 4, 8), so they can be combined with |.
     */
    public static final int MODE_NORMAL = 1;
    public static final int MODE_POP_TOP = MODE_NORMAL << 1;
    public static final int MODE_BROUGHT_TO_TOP = MODE_NORMAL << 2;
    public static final int MODE_NOT_ADD_TO_BACKSTACK = MODE_NORMAL << 3;

    //单例
    protected MoocMate mApplication;
    public ImageLoader imageLoader;
    protected DisplayImageOptions options;

    //展示方式
    protected int launchMode = MODE_NORMAL;

    //Context
    public FragmentActivity mActivity;
    protected BroadcastReceiver localBroadcastReceiver;

    //消息处理器
    protected EventHandler mEventHandler;
    /**
     * Filled by addBlockTask; each onResume runs at most one of them.
     */
    protected Queue<Runnable> blockedTasks;

    //动画
    protected int[] customAnimations = {
            R.anim.push_left_in,
            R.anim.push_left_out,
            R.anim.push_right_in,
            R.anim.push_right_out};

    /**
     * Set only when a push_left_in enter animation ends and never reset here.
     */
    protected boolean isAnimationDone; //开始动画是否已经完成

    public View rootView;
    public Toolbar toolbar;

    //Toolbar显示控制
    private boolean showTitle = true;

    //Log开关
    private boolean inDebug = false;

    /**
     * Refreshes the toolbar's back icon whenever the activity's back stack changes.
     */
    private FragmentManager.OnBackStackChangedListener backStackChangedListener = new FragmentManager.OnBackStackChangedListener() {
        @Override
        public void onBackStackChanged() {
            checkIsSecondaryPage();
        }
    };

    /**
     * 抽象方法, 设置布局文件
     */
    @LayoutRes
    protected abstract int getLayoutViewId();

    /**
     * 抽象方法, 初始化Fragment
     */
    protected abstract void init();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The cast requires the application object to be a MoocMate.
        mApplication = (MoocMate) getActivity().getApplicationContext();
        mActivity = getActivity();

        initImageLoader();

        //设置事件处理器
        mEventHandler = new EventHandler();
        blockedTasks = new LinkedBlockingQueue<>();

        //初始化广播接收器
        localBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                BaseFragment.this.onLocalBroadcastReceive(context, intent);
            }
        };

        if (inDebug) {
            GKLog.i(this, "onCreate");
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // rootView is kept in a field, so on re-creation the same tree is returned and init runs
        // only once; its old parent has all its children removed so it can be attached again.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_base, container, false);
            initRootView();
            init();
        } else {
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null) {
                parent.removeAllViews();
            }
        }

        if (inDebug) {
            GKLog.i(this, "onCreateView");
        }

        return rootView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (inDebug) {
            GKLog.i(this, "onActivityCreated");
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        //注册广播接收器
        LocalBroadcastManager.getInstance(mActivity)
                .registerReceiver(localBroadcastReceiver, getLocalBroadcastIntentFilter());

        // Paired with removal in onStop, so a page that comes back from the background listens again.
        mActivity.getSupportFragmentManager().addOnBackStackChangedListener(backStackChangedListener);

        if (inDebug) {
            GKLog.i(this, "onStart");
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Paired with onPageEnd in onPause, both keyed by getPageTag.
        MobclickAgent.onPageStart(getPageTag()); //友盟页面统计
        //执行事件队列
        if (blockedTasks != null) {
            // Only one task runs per resume; the rest wait for later resumes, in the order they
            // were added.
            Runnable runnable = blockedTasks.poll();
            if (runnable != null) {
                runnable.run();
            }
        }

        if (inDebug) {
            GKLog.i(this, "onResume");
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        //统计
        MobclickAgent.onPageEnd(getPageTag()); //友盟页面统计

        if (inDebug) {
            GKLog.i(this, "onPause");
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        //注销广播接收器
        LocalBroadcastManager.getInstance(mActivity).unregisterReceiver(localBroadcastReceiver);

        //注销后退监听器
        mActivity.getSupportFragmentManager().removeOnBackStackChangedListener(backStackChangedListener);

        if (inDebug) {
            GKLog.i(this, "onStop");
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // After this, the methods that check mActivity for null (toasts, onBackPressed,
        // checkIsSecondaryPage) do nothing.
        mActivity = null;

        // getActivity() is used because mActivity was cleared just above.
        MoocMate.getRefWatcher(getActivity()).watch(this);

        if (inDebug) {
            GKLog.i(this, "onDestroy");
        }
    }

    /**
     * 处理Fragment的展示动画.
     *
     * @param transit  开始移除或添加的类型
     * @param enter    是否为进入或者离开
     * @param nextAnim 需要的动画资源
     */
    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        Animation animation;
        // A nextAnim of 0 means no custom animation was requested, so the default is used.
        if (nextAnim == 0) {
            animation = super.onCreateAnimation(transit, enter, nextAnim);
        } else {
            animation = AnimationUtils.loadAnimation(getActivity(), nextAnim);
            // 添加动画完成回调
            if (nextAnim == R.anim.push_left_in) {
                animation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        isAnimationDone = true;
                        onAnimationDone();
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
            }

            if (nextAnim == R.anim.push_right_in) {
                animation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        onBack();
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
            }
        }

        return animation;

    }

    protected void initRootView() {
        // Passing rootView as parent without attaching gives content layout params of rootView's
        // type, which the RelativeLayout cast below depends on.
        View content = mActivity.getLayoutInflater().inflate(getLayoutViewId(), (ViewGroup) rootView, false);
        Config config = getConfig();
        // Without a toolbar both views are removed and the toolbar field stays null, so setTitle,
        // the icon setters and getMenu do nothing or return null.
        if (!config.hasToolbar) {
            ((ViewGroup) rootView).removeView(findViewById(R.id.toolbar));
            ((ViewGroup) rootView).removeView(findViewById(R.id.toolbar_shadow));
        } else {
            if (!config.hasToolbarShadow) {
                findViewById(R.id.toolbar_shadow).setVisibility(View.GONE);
            }
            // Non-overflow content is placed below the toolbar; overflow content is left to sit
            // under it.
            if (!config.isToolbarOverflow) {
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) content.getLayoutParams();
                layoutParams.addRule(RelativeLayout.BELOW, R.id.toolbar);
                content.setLayoutParams(layoutParams);
            }
            toolbar = (Toolbar) findViewById(R.id.toolbar);
            toolbar.setTitle(getTitle());
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onNavigationClick();
                }
            });
            // The subclass inflates its menu first, so its action views exist when the loop below
            // wires them.
            onInflateMenu(toolbar);

            for (int i = 0; i < getMenu().size(); i++) {
                final MenuItem item = getMenu().getItem(i);
                // Items with an action view get a click listener that forwards to onMenuItemClick,
                // the same method the toolbar listener calls.
                if (item.getActionView() != null) {
                    item.getActionView().setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            onMenuItemClick(item);
                        }
                    });

                }
            }

            toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    return BaseFragment.this.onMenuItemClick(item);
                }
            });

        }
        ((ViewGroup) rootView).addView(content, 0);
    }

    /**
     * 处理进入动画的完成.
     */
    protected void onAnimationDone() {
    }

    /**
     * 后退处理
     */
    protected void onBack() {
    }

    /**
     * Toolbar 返回按键处理
     */
    protected void onNavigateUp() {
        // The keyboard is hidden before the pop, while rootView is still attached.
        KeyboardUtil.hideKeyboard(rootView, mActivity);
        mActivity.getSupportFragmentManager().popBackStack();
    }

    /**
     * 返回按键处理.
     */
    protected void onBackPressed() {
        if (mActivity != null) {
            KeyboardUtil.hideKeyboard(rootView, mActivity);
            mActivity.getSupportFragmentManager().popBackStack();
        }
    }

    /**
     * 返回按键的点击事件
     */
    protected void onNavigationClick() {
        onNavigateUp();
    }

    /**
     * 重写此方法来添加menu
     *
     * @param toolbar
     */
    protected void onInflateMenu(Toolbar toolbar) {
    }

    /**
     * 重写此方法来添加menuItem的点击事件
     *
     * @param item
     */
    protected boolean onMenuItemClick(MenuItem item) {
        return false;
    }

    /**
     * 处理广播事件.
     *
     * @param context
     * @param intent
     */
    protected void onLocalBroadcastReceive(Context context, Intent intent) {
        // These actions match the default filter; a subclass that changes the filter or this
        // method must keep both actions for the shared back handling to work.
        String action = intent.getAction();
        if (action != null) {
            if (action.equals("action_navigate_up")) {
                onNavigateUp();
            }
            if (action.equals("action_back_pressed")) {
                onBackPressed();
            }
        }
    }

    /**
     * 生成Broadcast过滤器.
     *
     * @return
     */
    protected IntentFilter getLocalBroadcastIntentFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("action_back_pressed");
        filter.addAction("action_navigate_up");
        return filter;
    }

    protected void checkIsSecondaryPage() {
        if (mActivity != null) {
            // Any back-stack entry counts as a secondary page and shows the back icon; an empty
            // stack clears it.
            boolean isSecondaryPage = mActivity.getSupportFragmentManager().getBackStackEntryCount() > 0;
            if (toolbar != null) {
                if (isSecondaryPage) {
                    toolbar.setNavigationIcon(R.drawable.title_icon_back);
                } else {
                    toolbar.setNavigationIcon(null);
                }
            }
        }
    }

    private void initImageLoader() {
        imageLoader = ImageLoader.getInstance();
    }

    /**
     * 通过Id查找View.
     *
     * @param resId
     * @return
     */
    public View findViewById(@IdRes int resId) {
        return rootView.findViewById(resId);
    }

    protected String getTitle() {
        // By default the title is the subclass's simple class name.
        return getClass().getSimpleName();
    }

    // 设置标题栏中的文字
    public void setTitle(String title) {
        if (toolbar != null) {
            toolbar.setTitle(title);
        }
    }

    protected void setToolbarNavigationIcon(@DrawableRes int resId) {
        if (toolbar != null) {
            toolbar.setNavigationIcon(resId);
        }
    }

    protected void setToolbarNavigationIcon(Drawable drawable) {
        if (toolbar != null) {
            toolbar.setNavigationIcon(drawable);
        }
    }

    public Menu getMenu() {
        return toolbar != null ? toolbar.getMenu() : null;
    }

    /**
     * 设置日志是否可输出
     *
     * @param debug
     */
    protected void setDebug(boolean debug) {
        inDebug = debug;
    }

    public void showToast(String msg, int duration) {
        // Null or empty messages are skipped, as are calls after onDestroy.
        if (!TextUtils.isEmpty(msg) && mActivity != null) {
            Toast.makeText(mActivity, msg, duration).show();
        }
    }

    public void showShortToast(String msg) {
        showToast(msg, Toast.LENGTH_SHORT);
    }

    public void showLongToast(String msg) {
        showToast(msg, Toast.LENGTH_LONG);
    }

    public void showToast(@StringRes int rid, int duration) {
        if (mActivity != null) {
            Toast.makeText(mActivity, rid, duration).show();
        }
    }

    public void showShortToast(@StringRes int rid) {
        showToast(rid, Toast.LENGTH_SHORT);
    }

    public void showLongToast(@StringRes int rid) {
        showToast(rid, Toast.LENGTH_LONG);
    }

    public String getPageTag() {
        return getClass().getSimpleName();
    }

    public void addEventProcessor(int messageType, EventProcessor processor) {
        mEventHandler.addMessageProcessor(messageType, processor);
    }

    /**
     * 添加一个阻塞任务，待onResume时运行
     */
    public void addBlockTask(Runnable runnable) {
        // blockedTasks is created in onCreate, so this must be called after it.
        blockedTasks.offer(runnable);
    }

    public String getSpecialId() {
        return "";
    }

    public void setLaunchMode(int launchMode) {
        this.launchMode = launchMode;
    }

    public int getLaunchMode() {
        return launchMode;
    }

    public void showMe() {
        Message msg = new Message();
        msg.what = HandlerUtil.MessageCode.CHANGE_FRAGMENT;
        msg.obj = this;
        // The splash handler takes the message while it is registered; otherwise it goes to the
        // main activity.
        if (HandlerUtil.getInstance().getHanlder(HandlerUtil.HandlerKey
                .SPLASH_ACTIVITY) != null) {
            HandlerUtil.getInstance().sendMessage(HandlerUtil.HandlerKey
                    .SPLASH_ACTIVITY, msg);
        } else {
            HandlerUtil.getInstance().sendMessage(HandlerUtil.HandlerKey
                    .MAIN_ACTIVITY, msg);
        }
    }

    public void showMe(int mode) {
        setLaunchMode(mode);
        showMe();
    }

    public void registerEventHandler(HandlerUtil.HandlerKey key) {
        // Puts this fragment's mEventHandler under key; unregisterEventHandler removes whatever
        // handler that key holds.
        HandlerUtil.getInstance().addHandler(key, mEventHandler);
    }

    public void unregisterEventHandler(HandlerUtil.HandlerKey key) {
        HandlerUtil.getInstance().removeHandler(key);
    }

    public int[] getCustomAnimations() {
        return customAnimations;
    }

    public void setCustomAnimations(int[] customAnimations) {
        this.customAnimations = customAnimations;
    }

    public Config getConfig() {
        // By default: no toolbar, no overflow, shadow on.
        return new Config.Builder().build();
    }

    public static class Config {

        public boolean hasToolbar = false;
        public boolean isToolbarOverflow = false;
        public boolean hasToolbarShadow = true;

        private Config() {
        }

        public static class Builder {

            /**
             * Each builder writes into one Config, and build returns that same object, so later
             * builder calls still change it.
             */
            private Config config = new Config();

            public Builder hasToolbar(boolean hasToolbar) {
                this.config.hasToolbar = hasToolbar;
                return this;
            }

            public Builder isToolbarOverflow(boolean isToolbarOverflow) {
                this.config.isToolbarOverflow = isToolbarOverflow;
                return this;
            }

            public Builder hasToolbarShadow(boolean hasToolbarShadow) {
                this.config.hasToolbarShadow = hasToolbarShadow;
                return this;
            }

            public Config build() {
                return this.config;
            }
        }
    }
}
