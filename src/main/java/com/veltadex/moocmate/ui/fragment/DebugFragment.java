/*
 * Builds a debug screen whose rows each get a click handler that lets a tester switch the backend
 * channel and API version, toggle logging, reset a user-guide preference, log in to, log out of
 * and send messages through the Easemob chat SDK, and open a test fragment. init wires every row
 * once. The channel and API dialogs write straight into static fields of Network, so a choice
 * takes effect for the whole process, but nothing here saves it. After each pick the row's label
 * is re-read from those same fields, so the label shows the state that was actually stored.
 */
package com.veltadex.moocmate.ui.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.easemob.chat.EMChat;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMMessage;
import com.veltadex.moocmate.R;
import com.veltadex.moocmate.core.net.DataListener;
import com.veltadex.moocmate.core.net.Network;
import com.veltadex.moocmate.core.net.model.ErrorData;
import com.veltadex.moocmate.core.util.GKLog;
import com.veltadex.moocmate.core.util.SPUtil;
import com.veltadex.moocmate.server.IMServer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DebugFragment extends BaseFragment {
    @Override
    public Config getConfig() {
        // Only the toolbar option is set; every other Config setting is left at the builder's
        // default.
        return new Config.Builder().hasToolbar(true)
                .build();
    }

    @Override
    protected String getTitle() {
        // The title means "Debug page".
        return "调试页";
    }

    @Override
    protected int getLayoutViewId() {
        return R.layout.fragment_debug;
    }

    @Override
    protected void init() {
        // Each helper looks up its own views and attaches its own listeners, and none of them
        // reads state set by another, so their order here does not matter.
        initAPIVersion();
        initDebugChannel();
        initLogSwitch();
        initUserGuide();
        initLoginIM();
        initLogoutIM();
        initIMSendMessage();
        initTestFragment();
        initEMChatChannel();
    }

    private void initLogSwitch() {
        CheckBox logSwitch = (CheckBox) findViewById(R.id.log_switch);
        // The checkbox is checked only when the current GKLog level is exactly 4. Any other level,
        // not just 0, shows as unchecked.
        logSwitch.setChecked(GKLog.getLogLevel() == 4);
        logSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                // The box switches between the two levels 4 and 0 only, so a level other than
                // these is lost after the first toggle.
                GKLog.setLogLevel(isChecked ? 4 : 0);
            }
        });
    }

    /**
     * Kept as a field so the dialog callback can refresh the label after a channel is picked.
     */
    TextView debugChannel;

    private void initDebugChannel() {

        debugChannel = (TextView) findViewById(R.id.debug_channel);

        // The row shows the active debug channel name, or "正式环境" (production environment) when
        // Network.DEBUG is false.
        debugChannel.setText(Network.DEBUG ? Network.DEBUG_CHANNEL
                : "正式环境");

        findViewById(R.id.debug_channel_holder).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                        builder.setTitle("选择渠道");

                        // A copy of DEBUG_CHANNELS is wrapped in a new ArrayList, because the
                        // fixed-size list from Arrays.asList would reject the insert below.
                        List<String> items = new ArrayList<String>(Arrays.asList(Network.DEBUG_CHANNELS));
                        // The production entry goes at index 0, which shifts every channel up by
                        // one. With three channels the dialog lists four items.
                        items.add(0, "正式环境");

                        builder.setItems(items.toArray(new String[items.size()]),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        // Item 0 is the production environment; the rest map to DEBUG_CHANNELS
                                        if (which == 0) {
                                            Network.DEBUG = false;
                                            // The app key is swapped along with the flag, so the
                                            // chat SDK targets the matching app.
                                            EMChat.getInstance().setAppkey("YOUR_ORG#YOUR_APP");
                                        } else {
                                            Network.DEBUG = true;
                                            EMChat.getInstance().setAppkey("YOUR_ORG#YOUR_TEST_APP");
                                            // The offset undoes the shift from the inserted
                                            // production entry. With which = 2, DEBUG_CHANNELS[1]
                                            // is chosen. DEBUG_CHANNEL keeps its old value while
                                            // production is selected.
                                            Network.DEBUG_CHANNEL = Network.DEBUG_CHANNELS[which - 1];
                                        }
                                        dialog.dismiss();
                                        // The label is rebuilt from the static fields just
                                        // written, using the same expression as the initial setup.
                                        debugChannel
                                                .setText(Network.DEBUG ? Network.DEBUG_CHANNEL
                                                        : "正式环境");

                                    }
                                });
                        AlertDialog dialog = builder.create();
                        dialog.show();
                    }
                });
    }

    /**
     * Kept as a field so the API version dialog can update it after a selection.
     */
    TextView apiVersion;

    private void initAPIVersion() {

        apiVersion = (TextView) findViewById(R.id.api_version);
        apiVersion.setText(Network.API_VERSION);

        findViewById(R.id.api_version_holder).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                        builder.setTitle("选择API版本");
                        // The items come from API_VERSIONS in order, so the tapped index maps
                        // straight back into that array.
                        builder.setItems(Arrays.asList(Network.API_VERSIONS)
                                        .toArray(new String[Network.API_VERSIONS.length]),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        // The version is changed only in this static field, and
                                        // nothing here writes it to preferences.
                                        Network.API_VERSION = Network.API_VERSIONS[which];
                                        dialog.dismiss();
                                        apiVersion.setText(Network.API_VERSION);
                                    }
                                });
                        AlertDialog dialog = builder.create();
                        dialog.show();
                    }
                });
    }

    private void initUserGuide() {
        findViewById(R.id.user_guide_holder).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Writes false under this preference key each time the row is tapped, without
                // showing any feedback.
                SPUtil.getInstance().putBoolean("user_guide_goto_post", false);
            }
        });
    }

    private void initLoginIM() {
        findViewById(R.id.im_login_holder).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // A bare EditText acts as the dialog's only content. Its text is read only when
                // the positive button is pressed.
                final EditText userName = new EditText(view.getContext());
                AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext())
                        .setTitle("用户名")
                        .setView(userName)
                        .setPositiveButton("登录", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // If a session already exists, pressing "登录" (log in) does nothing
                                // at all, not even log a message.
                                if (!IMServer.getInstance().isLoggedIn()) {
                                    // Every login here uses the typed user name with a fixed
                                    // password.
                                    IMServer.getInstance().login(userName.getText().toString(), "YOUR_PASSWORD", new DataListener<Object>() {
                                        @Override
                                        public void onNetError(String networkError) {

                                        }

                                        @Override
                                        public void onRequestSuccess(Object o) {
                                            GKLog.i("IM", "log in success!");
                                        }

                                        @Override
                                        public void onRequestError(int statusCode,
                                                                   ErrorData errorData) {
                                            // Request errors are logged under the "IM" tag
                                            // together with the ErrorData text.
                                            GKLog.i("IM", "log in failed! " + errorData.toString());
                                        }
                                    });
                                }
                            }
                        })
                        .setNegativeButton("取消", null);
                builder.show();
            }
        });
    }

    private void initLogoutIM() {
        findViewById(R.id.im_logout_holder).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Ends the chat session directly through the SDK manager rather than through
                // IMServer.
                EMChatManager.getInstance().logout();
            }
        });
    }

    private void initIMSendMessage() {
        findViewById(R.id.im_send_message_holder).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The two fields are stacked vertically: the first takes the recipient's user name
                // and the second takes the message text.
                LinearLayout ll = new LinearLayout(view.getContext());
                ll.setOrientation(LinearLayout.VERTICAL);
                final EditText userName = new EditText(view.getContext());
                final EditText content = new EditText(view.getContext());
                ll.addView(userName, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                ll.addView(content, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext())
                        .setTitle("发送消息")
                        .setView(ll)
                        .setPositiveButton("发送", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The fields are read only when "发送" (send) is pressed. Empty text
                                // is passed through as is, with no check here.
                                IMServer.getInstance().sendTextMessage(0, userName.getText().toString(), content.getText().toString(), new DataListener<EMMessage>() {
                                    @Override
                                    public void onNetError(String networkError) {

                                    }

                                    @Override
                                    public void onRequestSuccess(EMMessage emMessage) {
                                        // Results go to standard output rather than GKLog, so the
                                        // log switch has no effect on them.
                                        System.out.println("send text success " + emMessage.toString());
                                    }

                                    @Override
                                    public void onRequestError(int statusCode,
                                                               ErrorData errorData) {
                                        System.out.println("send text failed " + errorData.toString());
                                    }
                                });
                            }
                        })
                        .setNegativeButton("取消", null);
                builder.show();
            }
        });
    }

    private void initTestFragment() {
        findViewById(R.id.test_fragment_holder).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A new TestFragment is created on each tap, and then showMe is called on it.
                TestFragment fragment = new TestFragment();
                fragment.showMe();
            }
        });
    }

    private TextView emChatChannel;

    private void initEMChatChannel() {
        emChatChannel = (TextView) findViewById(R.id.em_chat_channel);
        // The label is set only once, from the app key active when the fragment is initialized. A
        // later channel pick in the dialog swaps the key but does not refresh this label. Keys are
        // compared ignoring case, and any key other than the production one shows "测试环境" (test
        // environment).
        if ("YOUR_ORG#YOUR_APP".equalsIgnoreCase(EMChat.getInstance().getAppkey())) {
            emChatChannel.setText("正式环境");
        } else {
            emChatChannel.setText("测试环境");
        }
    }
}
