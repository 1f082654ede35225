/*
 * Lets the user edit their nickname on the shared edit screen. Input is capped by a weighted
 * length as it is typed, and saving goes through two chained server calls. The field starts with
 * the nickname stored in preferences. On save, the filtered name is first checked for
 * availability. The profile is updated only if the server returns that same name, after which
 * preferences are refreshed, the main frame is messaged and the page is popped. The send button
 * stays disabled from the first request until a callback settles.
 */
package com.veltadex.moocmate.ui.fragment.setting;

import android.text.Editable;
import android.text.TextWatcher;

import com.veltadex.moocmate.core.net.model.ErrorData;
import com.veltadex.moocmate.core.util.HandlerUtil;
import com.veltadex.moocmate.core.util.SPUtil;
import com.veltadex.moocmate.core.util.TextUtil;
import com.veltadex.moocmate.model.User;
import com.veltadex.moocmate.server.UserServer;
import com.veltadex.moocmate.server.backhandler.DefaultBackHandler;

/**
 * 设置的Fragment
 */
public class SettingsNickNameFragment extends SettingsCommonEditFragment {

    public static SettingsNickNameFragment newInstance() {
        return new SettingsNickNameFragment();
    }

    @Override
    public String getPageTag() {
        return TAG;
    }

    @Override
    protected String getTitle() {
        return "更改名字";
    }

    @Override
    protected String getHint() {
        return "好的名字可以让同学们更容易记住你";
    }

    private static final String TAG = SettingsNickNameFragment.class.getSimpleName();

    @Override
    protected void init() {
        super.init();
        // Runs on every edit, including the setText below, so a stored nickname over the cap is
        // cut down as well. Deleting inside afterTextChanged fires the watcher again, and that
        // nested pass finds the text within the cap and deletes nothing.
        editText.addTextChangedListener(new TextWatcher() {

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                int maxpos = calculMaxPos(s.toString());
                // maxpos equals the length when the whole text fits, so nothing is removed in that
                // case.
                if (maxpos < s.length()) {
                    s.delete(maxpos, s.length());
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            // Weighted budget: 16 one-unit characters, or 8 two-unit characters.
            private static final int MAX_INPUT = 16;

            /* ASCII字符计1，其他字符计2，返回不超过上限的字符数 */
            private int calculMaxPos(CharSequence s) {
                int max = 0;
                int i = 0;
                for (; i < s.length(); i++) {
                    char c = s.charAt(i);
                    // Only codes 1 to 126 count as one unit; every other char, including 0 and
                    // 127, counts as two.
                    if (c > 0 && c < 127) {
                        max += 1;
                    } else {
                        max += 2;
                    }
                    // The check comes after adding, so i stops on the char that overflows and that
                    // char is dropped. For example, 15 ASCII letters make 15, and one Chinese
                    // character then makes 17, so 15 is returned. With no overflow the loop ends
                    // with i equal to the length.
                    if (max > MAX_INPUT) {
                        break;
                    }
                }

                return i;
            }
        });

        /* 设置显示 */
        editText.setText(SPUtil.getInstance().getString("user_nickname"));
        // Puts the cursor after the loaded text.
        editText.setSelection(editText.getText().length());
    }

    @Override
    protected void onSaveBtnClick(String value) {
        /* 得到最新的名字 */
        final String nickName = TextUtil.blankFilter(value);

        /* 检测名称可用 */
        if (nickName.length() < 2) {
            // The minimum counts chars, not the weighted units used by the watcher, so a single
            // Chinese character is rejected.
            showShortToast("昵称不能少于两个字符");
        } else {
            // Disabled before the request so repeated taps cannot start overlapping checks; each
            // callback path below turns it back on.
            sendBtn.setEnabled(false);
            UserServer.getInstance().checkUsernameUsable(nickName, new DefaultBackHandler<String>() {
                @Override
                public void onRequestSuccess(String result) {
                    // The name counts as usable only when the server echoes back exactly the name
                    // sent; any other result is reported as taken.
                    if (nickName.equals(result)) {
                        // Only gender, read from preferences, and nickname are filled in; the
                        // other User fields keep their defaults.
                        User user = new User();
                        user.setGender(SPUtil.getInstance().getString("user_gender"));
                        user.setNickname(nickName);

                        UserServer.getInstance().modifyUserInfo(user, new DefaultBackHandler<Object>() {
                            @Override
                            public void onRequestSuccess(Object result) {
                                /* 刷新资料 */
                                HandlerUtil.getInstance().sendMessage(HandlerUtil.HandlerKey.MAIN_FRAME,
                                        HandlerUtil.MessageCode.MAIN_UPDATEAVATAR);
                                // Preferences are written only after the server accepts the
                                // change, so a failed request leaves the stored nickname as it
                                // was.
                                sendBtn.setEnabled(true);

                                /* 更新本地持久化数据 */
                                SPUtil.getInstance().putString("user_nickname", nickName);

                                /* 保存之后返回 */
                                mActivity.getSupportFragmentManager().popBackStack();
                            }

                            @Override
                            public void onNetError(String info) {
                                sendBtn.setEnabled(true);
                                showShortToast(info);
                            }

                            @Override
                            public void onRequestError(int status, ErrorData error) {
                                sendBtn.setEnabled(true);
                                showShortToast("请求失败");
                            }
                        });
                    } else {
                        showShortToast("昵称已经被占用，换一个吧");
                        sendBtn.setEnabled(true);
                    }
                }

                @Override
                public void onRequestError(int status, ErrorData error) {
                    showShortToast("请求失败");
                    sendBtn.setEnabled(true);
                }

                @Override
                public void onNetError(String info) {
                    showShortToast(info);
                    sendBtn.setEnabled(true);
                }
            });

        }
    }
}
