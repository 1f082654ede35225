/*
 * Singleton that turns server error data into toasts. It looks each error code up as a string
 * resource named api_error_ plus the code, and falls back to the server's message when there is
 * none. init must be called first with a context; until then no toast is shown and showToast only
 * logs. Toasts are shown on the main thread, directly when the caller is already there and
 * otherwise posted through a main-looper handler.
 */
package com.veltadex.moocmate.core.net;

import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.Toast;

import com.veltadex.moocmate.core.net.model.ErrorData;
import com.veltadex.moocmate.core.util.GKLog;
import com.veltadex.moocmate.core.util.HandlerUtil;

public class ErrorHelper {

    private static final String TAG = ErrorHelper.class.getSimpleName();

    private Handler mHandler;

    Context mContext;

    public static ErrorHelper getInstance() {
        return InstanceHolder.holder;
    }

    public void init(Context context) {
        // Also creates the main-thread handler that showToast needs. Calling init again replaces
        // both the context and the handler.
        mContext = context;
        mHandler = new Handler(Looper.getMainLooper());
    }

    public void handleError(ErrorData errData) {
        if (errData != null) {
            // A 403 with code 20104 shows no toast. Instead, REFRESH_TOKEN goes to the main
            // activity handler. Every other status or code shows a message.
            if (errData.getStatus() == 403) {
                switch (errData.getCode()) {
                    case 20104: //无权限，通知主界面
                        HandlerUtil.getInstance().sendMessage(HandlerUtil.HandlerKey.MAIN_ACTIVITY, HandlerUtil.MessageCode.REFRESH_TOKEN);
                        break;
                    default:
                        showErrorMessage(errData);
                        break;
                }
            } else {
                showErrorMessage(errData);
            }
        }
    }

    private void showToast(final String msg) {
        if (mContext != null) {
            // A Toast needs a looper thread, so calls from worker threads are posted to the main
            // looper.
            if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
                Toast.makeText(mContext, msg, Toast.LENGTH_SHORT).show();
            } else {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(mContext, msg, Toast.LENGTH_SHORT).show();
                    }
                });
            }
        } else {
            GKLog.e(TAG, "ErrorHelper init() not called!");
        }
    }

    public void showErrorMessage(ErrorData errData) {
        if (errData != null) {
            try {
                // Example: code -401 with no api_error_401 resource shows "[-401] " followed by
                // the server message. If the resource exists, its text is shown alone.
                int code = errData.getCode();
                String errorMessage = getMessageByCode(code);
                if (TextUtils.isEmpty(errorMessage)) {
                    showToast("[" + code + "] " + errData.getMessage());
                } else {
                    showToast(errorMessage);
                }
            } catch (NumberFormatException e) {
                // If reading the code throws NumberFormatException, the status is shown in its
                // place.
                showToast("[" + errData.getStatus() + "] " + errData.getMessage());
            }
        }
    }

    public void showErrorMessage(String message) {
        // Null or empty messages show nothing.
        if (!TextUtils.isEmpty(message)) {
            showToast(message);
        }
    }

    private String getMessageByCode(int errorCode) {
        // Before init there is no context to look the string up in; showToast then logs.
        if (mContext == null) {
            return null;
        }
        // Math.abs makes a negative code share the resource of its positive value, so -20104 and
        // 20104 both look up api_error_20104.
        String keyName = "api_error_" + Math.abs(errorCode);
        // getIdentifier returns 0 when no such resource exists. getString(0) then throws
        // NotFoundException, which leaves errorMessage null.
        int rid = mContext.getResources().getIdentifier(keyName, "string", mContext.getPackageName());
        String errorMessage = null;
        try {
            errorMessage = mContext.getResources().getString(rid);
        } catch (Resources.NotFoundException e) {
            // no need to handle this exception
        }
        return errorMessage;
    }

    private static class InstanceHolder {
        public static ErrorHelper holder = new ErrorHelper();
    }


}
