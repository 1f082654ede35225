/*
 * Wires up the main screen's toolbar, side drawer and drawer menu for a host BaseFragment, and
 * keeps the drawer's notice badges and user avatar and nickname in sync. initMainView looks up
 * views through the fragment, attaches listeners, and registers processors for three message codes
 * under the MAIN_FRAME handler key. Later updates arrive as those messages, so other code can
 * refresh the badges or the avatar without holding this helper. destroy must be called to undo
 * that registration.
 */
package com.veltadex.moocmate.ui.helper;

import android.content.res.Resources;
import android.os.Message;
import android.support.annotation.IdRes;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.veltadex.moocmate.BuildConfig;
import com.veltadex.moocmate.R;
import com.veltadex.moocmate.core.util.ClickableCheck;
import com.veltadex.moocmate.core.util.EventProcessor;
import com.veltadex.moocmate.core.util.HandlerUtil;
import com.veltadex.moocmate.core.util.SPUtil;
import com.veltadex.moocmate.server.ImageServer;
import com.veltadex.moocmate.server.MessageServer;
import com.veltadex.moocmate.ui.fragment.BaseFragment;
import com.veltadex.moocmate.ui.fragment.DebugFragment;
import com.veltadex.moocmate.ui.fragment.collections.CollectionsFragment;
import com.veltadex.moocmate.ui.fragment.message.MessageFragment;
import com.veltadex.moocmate.ui.fragment.myrooms.QrCodeScanFragment;
import com.veltadex.moocmate.ui.fragment.myrooms.RoomListFragment;
import com.veltadex.moocmate.ui.fragment.record.RecordFragment;
import com.veltadex.moocmate.ui.fragment.setting.SettingsFragment;
import com.veltadex.moocmate.ui.fragment.setting.SettingsPersonalInfoFragment;
import com.veltadex.moocmate.ui.widget.MoocDrawerLayout;
import com.veltadex.moocmate.ui.widget.RippleView;
import com.nostra13.universalimageloader.core.ImageLoader;

public class MainFrameHelper {
    private BaseFragment fragment;

    FragmentActivity mActivity;

    private TextView msgCountTv;

    private TextView settingCountTv;

    ImageView mAvatar;

    private TextView mUserName;

    View msgIndicator;

    /**
     * Construct only once the fragment is attached, because mActivity is read here a single time
     * and is later used by the drawer toggle and the back-stack listener.
     */
    public MainFrameHelper(BaseFragment fragment) {
        this.fragment = fragment;
        mActivity = fragment.getActivity();
    }

    /**
     * initToolbar must run before initLeftMenu, because initToolbar assigns msgIndicator and
     * initLeftMenu ends by calling updateNoticeCount, which sets that view's visibility. The
     * processors are added before the handler is registered under MAIN_FRAME, the same key the
     * avatar click sends to.
     */
    public void initMainView() {
        initToolbar();
        initLeftMenu();
        updateCurrUserInfo();
        // GOTO_SETTINGS_PERSONALINFO is sent by the avatar click in initLeftMenu.
        addEventProcessor(HandlerUtil.MessageCode.GOTO_SETTINGS_PERSONALINFO, new EventProcessor() {
            @Override
            public void process(Message msg) {
                // Going through a message lets the avatar click open the personal-info screen and
                // refresh the nickname and avatar in one place.
                new SettingsPersonalInfoFragment().showMe();
                reloadUserDisplay();
            }
        });
        addEventProcessor(HandlerUtil.MessageCode.MAIN_UPDATEAVATAR, new EventProcessor() {
            @Override
            public void process(Message msg) {
                reloadUserDisplay();
            }
        });
        addEventProcessor(HandlerUtil.MessageCode.UPDATE_NOTICE_COUNT, new EventProcessor() {
            @Override
            public void process(Message msg) {
                updateNoticeCount();
            }
        });
        fragment.registerEventHandler(HandlerUtil.HandlerKey.MAIN_FRAME);
    }

    /**
     * Pairs with the registerEventHandler call at the end of initMainView.
     */
    public void destroy() {
        fragment.unregisterEventHandler(HandlerUtil.HandlerKey.MAIN_FRAME);
    }

    /**
     * Returns true only for the room-list and debug items, so the toolbar treats every other item
     * as not handled.
     */
    final boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        if (item.getItemId() == R.id.action_roomlist) {
            RoomListFragment.newInstance().showMe();
        } else if (item.getItemId() == R.id.debug) {
            new DebugFragment().showMe();
        } else
            result = false;
        return result;
    }

    private void initToolbar() {
        Toolbar toolBar = (Toolbar) findViewById(R.id.toolbar);
        toolBar.setTitle("我的自习室");
        toolBar.setTitleTextColor(getResources().getColor(R.color.color_616b6f));
        toolBar.inflateMenu(R.menu.main);
        // The debug item stays only if the version name contains "dev"; in version 1.2.5 it is
        // always removed.
        if (!BuildConfig.VERSION_NAME.contains("dev"))
            toolBar.getMenu().removeItem(R.id.debug);
        toolBar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                return onOptionsItemSelected(item);
            }
        });

        MoocDrawerLayout drawerlayout = (MoocDrawerLayout) findViewById(R.id.drawerlayout);
        RelativeLayout leftViewMenu = (RelativeLayout) findViewById(R.id.drawer_view);
        // Returning true consumes every touch on the drawer panel, so taps on its empty areas
        // never reach the content behind it.
        leftViewMenu.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        final ActionBarDrawerToggle mDrawerToggle = new ActionBarDrawerToggle(mActivity, drawerlayout, toolBar,
                R.string.drawer_open, R.string.drawer_close);
        // Aligns the toolbar's drawer icon with the drawer's current open or closed state.
        mDrawerToggle.syncState();
        drawerlayout.setFragmentBackStackListener(new MoocDrawerLayout.FragmentBackStackListener() {
            @Override
            public boolean handleBackStack() {
                // Pops one fragment entry when any exist; with an empty back stack it returns
                // false and leaves the back action unhandled by this listener.
                boolean handled = false;
                if (mActivity.getSupportFragmentManager().getBackStackEntryCount() > 0) {
                    mActivity.getSupportFragmentManager().popBackStack();
                    handled = true;
                }
                return handled;
            }
        });
        msgIndicator = findViewById(R.id.message_indicator);
        // setDrawerListener replaces the listener, so each callback is forwarded to mDrawerToggle
        // by hand; without that the toggle's icon would stop following the drawer.
        drawerlayout.setDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
                mDrawerToggle.onDrawerSlide(drawerView, slideOffset);
                // Any slide hides the indicator, and it only comes back when updateNoticeCount
                // runs and hasNoticeOverall() is true.
                msgIndicator.setVisibility(View.GONE);
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                mDrawerToggle.onDrawerOpened(drawerView);

            }

            @Override
            public void onDrawerClosed(View drawerView) {
                mDrawerToggle.onDrawerClosed(drawerView);
            }

            @Override
            public void onDrawerStateChanged(int newState) {
                mDrawerToggle.onDrawerStateChanged(newState);
            }
        });
        drawerlayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                return false;
            }
        });
    }

    /**
     * One listener serves all five drawer ripples and picks the screen from the clicked view's id;
     * an unknown id does nothing.
     */
    RippleView.OnRippleListener onRippleListener = new RippleView.OnRippleListener() {
        @Override
        public void onRippleDone(View v) {
            switch (v.getId()) {
                case R.id.scanner_ripple:
                    new QrCodeScanFragment().showMe();
                    break;
                case R.id.message_ripple:
                    MessageFragment.newInstance(false).showMe();
                    break;
                case R.id.record_ripple:
                    new RecordFragment().showMe();
                    break;
                case R.id.collection_ripple:
                    new CollectionsFragment().showMe();
                    break;
                case R.id.setting_ripple:
                    new SettingsFragment().showMe();
                    break;
                default:
            }
        }
    };

    private void initLeftMenu() {
        // left_menu
        RippleView messageRipple = (RippleView) findViewById(R.id.message_ripple);
        messageRipple.setOnRippleListener(onRippleListener);
        RippleView collectionRipple = (RippleView) findViewById(R.id.collection_ripple);
        collectionRipple.setOnRippleListener(onRippleListener);
        RippleView recordRipple = (RippleView) findViewById(R.id.record_ripple);
        recordRipple.setOnRippleListener(onRippleListener);
        RippleView settingRipple = (RippleView) findViewById(R.id.setting_ripple);
        settingRipple.setOnRippleListener(onRippleListener);
        RippleView scannerRipple = (RippleView) findViewById(R.id.scanner_ripple);
        scannerRipple.setOnRippleListener(onRippleListener);

        mUserName = (TextView) findViewById(R.id.user_name);
        mAvatar = (ImageView) findViewById(R.id.leftmenu_avatar);

        // message_ripple is looked up again and given the same shared listener as above.
        RippleView messageRippleBtn = (RippleView) findViewById(R.id.message_ripple);
        messageRippleBtn.setOnRippleListener(onRippleListener);

        mAvatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The message is sent only when ClickableCheck.checkClickable() allows it; the
                // GOTO_SETTINGS_PERSONALINFO processor then does the actual navigation.
                if (ClickableCheck.checkClickable()) {
                    HandlerUtil.getInstance().sendMessage(HandlerUtil.HandlerKey.MAIN_FRAME, HandlerUtil.MessageCode.GOTO_SETTINGS_PERSONALINFO);
                }
            }
        });
        mAvatar.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The avatar dims to half opacity while pressed and returns to full on release or
                // cancel; ACTION_CANCEL falls through to default, which only breaks.
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        mAvatar.setAlpha(0.5f);
                        break;
                    case MotionEvent.ACTION_UP:
                        mAvatar.setAlpha(1.0f);
                        break;
                    case MotionEvent.ACTION_CANCEL:
                        mAvatar.setAlpha(1.0f);
                    default:
                        break;
                }
                // Returning false leaves the event unconsumed, so the click listener still fires.
                return false;
            }
        });

        msgCountTv = (TextView) findViewById(R.id.text_newmessagecount);
        settingCountTv = (TextView) findViewById(R.id.setting_notify);
        // Badges get their first values here, since both count views have just been looked up.
        updateNoticeCount();
    }

    /**
     * Runs at setup and on every UPDATE_NOTICE_COUNT message. Needs initMainView to have run,
     * because it writes to msgCountTv, settingCountTv and msgIndicator.
     */
    final void updateNoticeCount() {
        int msgCount = MessageServer.getInstance().getSlideNoticeCount("message_count");
        int settingCount = MessageServer.getInstance().getSlideNoticeCount("setting_count");
        // Message counts are capped for display: 150 shows "99+", 42 shows "42", and 0 or any
        // negative value hides the badge.
        if (msgCount > 99) {
            msgCountTv.setVisibility(View.VISIBLE);
            msgCountTv.setText("99+");
        } else if (msgCount > 0) {
            msgCountTv.setVisibility(View.VISIBLE);
            msgCountTv.setText(String.valueOf(msgCount));
        } else {
            msgCountTv.setVisibility(View.GONE);
        }
        if (settingCount > 0) {
            settingCountTv.setVisibility(View.VISIBLE);
            // The settings badge shows a single space instead of a number, so it marks that
            // settings notices exist without saying how many.
            settingCountTv.setText(" ");
        } else {
            settingCountTv.setVisibility(View.GONE);
        }

        // The overall indicator is driven by hasNoticeOverall(), not by either count above, so it
        // can differ from the two badges.
        if (MessageServer.getInstance().hasNoticeOverall()) {
            msgIndicator.setVisibility(View.VISIBLE);
        } else {
            msgIndicator.setVisibility(View.GONE);
        }
    }

    private void updateCurrUserInfo() {
        reloadUserDisplay();
    }

    /**
     * Reads the avatar URL and nickname from SPUtil each time it is called, so it shows whatever
     * was stored last.
     */
    final void reloadUserDisplay() {
        // With an empty or missing URL no load is started and the ImageView keeps whatever it
        // already shows; the leftmenu_avatar_size dimension is passed in as the pixel size for the
        // avatar display options.
        if (!TextUtils.isEmpty(SPUtil.getInstance().getString("user_avatar")))
            ImageLoader.getInstance().displayImage(SPUtil.getInstance().getString("user_avatar"),
                    mAvatar, ImageServer.getAvatarDisplayOptions(
                            getResources().getDimensionPixelSize(R.dimen.leftmenu_avatar_size)));
        // The nickname is set in every case, so an empty stored value leaves the name blank.
        mUserName.setText(SPUtil.getInstance().getString("user_nickname"));
    }

    /**
     * Looks views up in the fragment's layout; the casts at the call sites require each id to name
     * a view of that type.
     */
    private View findViewById(@IdRes int id) {
        return fragment.findViewById(id);
    }

    private Resources getResources() {
        return fragment.getResources();
    }

    /**
     * Processors go to the fragment, which dispatches them for the MAIN_FRAME key once
     * registerEventHandler has been called.
     */
    private void addEventProcessor(int type, EventProcessor processor) {
        fragment.addEventProcessor(type, processor);
    }

}
