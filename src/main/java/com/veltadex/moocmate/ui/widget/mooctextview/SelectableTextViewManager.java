/*
 * Keeps highlights and text labels on one SelectableTextView in step with a map of remarks and
 * with the article server, as a single shared instance. A long press on unmarked text shows the
 * selection cursors. Lifting the finger opens an option popup, and its buttons come back through
 * onItemClick to colour, copy, label or delete the range. Tapping an existing highlight or label
 * marker runs that span's click handler, which opens the matching popup at the touch point the
 * mask view last recorded. Call init, then setMaskView and setCurrentTextView, which clears the
 * map, and only then initSpanByArticleRemarks; recycle drops the activity, view and mask until
 * init is called again.
 */
package com.veltadex.moocmate.ui.widget.mooctextview;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.BackgroundColorSpan;
import android.text.style.ClickableSpan;
import android.text.style.DynamicDrawableSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.veltadex.moocmate.R;
import com.veltadex.moocmate.core.device.DeviceControl;
import com.veltadex.moocmate.core.net.model.ErrorData;
import com.veltadex.moocmate.core.util.GKLog;
import com.veltadex.moocmate.core.util.HandlerUtil;
import com.veltadex.moocmate.model.ArticleRemark;
import com.veltadex.moocmate.model.request.CreateArticleRemark;
import com.veltadex.moocmate.server.ArticleServer;
import com.veltadex.moocmate.server.backhandler.DefaultBackHandler;
import com.veltadex.moocmate.ui.fragment.article.ArticleLabelFragment;

import java.util.ArrayList;
import java.util.HashMap;

public class SelectableTextViewManager implements PopupMenuWindowBackListener {

    private static final String TAG = "SelectableTextViewManager";
    private Activity mContext;
    /**
     * Full-screen overlay that anchors the selected-range and label popups; its touch listener
     * supplies touchX and touchY.
     */
    private View maskView;
    private SelectableTextView mSelectableTextView;
    /**
     * Last touch point on the mask view, read when a highlight or label popup is placed.
     */
    private int touchX;
    private int touchY;
    private PopupWindowProvider mPopUpWiondwProvider;
    private TextPaint mTextPaint;
    /**
     * Screen positions of the two selection cursors, refreshed by the cursor callbacks and handed
     * to the normal popup for its vertical placement.
     */
    private int cursorStartX;
    private int cursorStartY;
    private int cursorEndX;
    private int cursorEndY;
    /**
     * Vertical offset added to the y of a dragged cursor in onPositionChanged and forwarded to the
     * text view.
     */
    private int dexy;

    private int articleId;

    /**
     * Set by a span's click handler so that the view click that follows only clears it, instead of
     * hiding the cursor and the option window.
     */
    boolean isSpanClick;
    /**
     * The span types cleanSpans strips from a range: click targets, drawables, highlights and
     * label markers.
     */
    private Class[] spanClass = {ClickableSpan.class, DynamicDrawableSpan.class,
            BackgroundColorSpan.class, CommentLabelSpan.class};

    /**
     * Highlight colours as six hex digits without the leading '#'; setBackGroundColor adds the '#'
     * before parsing.
     */
    private static final String COLOR_YELLOW = "f8f259";
    private static final String COLOR_GREEN = "9fffd8";
    private static final String COLOR_RED = "ffc1f1";

    /**
     * The holder class is loaded only on first call, so the single instance is created lazily, and
     * class loading makes that creation thread-safe.
     */
    public static SelectableTextViewManager getInstance() {
        return InstanceHolder.holder;
    }

    private static class InstanceHolder {
        public static SelectableTextViewManager holder = new SelectableTextViewManager();
    }

    private SelectableTextViewManager() {

    }

    /**
     * Must run before setCurrentTextView, because initTextPaint reads resources through this
     * activity.
     */
    public void init(Activity mContext) {
        this.mContext = mContext;
    }

    /**
     * After this every method that touches the view or activity needs init and setCurrentTextView
     * again.
     */
    public void recycle() {
        mContext = null;
        mSelectableTextView = null;
        maskView = null;
    }

    /**
     * Needs a current text view; calling it before setCurrentTextView fails on the null view.
     */
    public void setCursorDexY(int dexy) {
        this.dexy = dexy;
        mSelectableTextView.setCursorDexY(dexy);
    }

    public void setArticleId(int articleId) {
        this.articleId = articleId;
    }

    public boolean isCursorShowing() {
        return mSelectableTextView == null ? false : mSelectableTextView.isSelectCursorShowing();
    }

    /**
     * Remarks for the current text. Lookups in this class build the key as start + "_" + end, so a
     * range of 5..12 is found under "5_12".
     */
    HashMap<String, ArticleRemark> articleRemarkMap = new HashMap<>();

    /**
     * 设置背景
     *
     * @param start
     * @param end
     * @param color
     */
    private void setBackGroundColor(final int start, final int end, final String color) {

        // Copies the current text with its spans, adds the new spans to the copy and sets it back
        // as spannable text, so spans already on the text stay in place.
        SpannableStringBuilder builder = new SpannableStringBuilder(mSelectableTextView.getText());
        builder.setSpan(new BackgroundColorSpan(Color.parseColor("#" + color)), start, end, SpannableStringBuilder.SPAN_EXCLUSIVE_EXCLUSIVE);
        // The click span covers the same range as the highlight, so tapping a highlight opens the
        // selected-range popup with that range's offsets.
        builder.setSpan(new MyClickableSpan(start, end) {
            @Override
            public void onClicked(View view) {
                //处理点击事件
                isSpanClick = true;
                showSelectedWindow(start, end);
            }
        }, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        mSelectableTextView.setText(builder, TextView.BufferType.SPANNABLE);
        // Records the colour for the range, creating an entry when none exists for this key, so
        // callers may read the entry right after this returns.
        ArticleRemark model = articleRemarkMap.get(start + "_" + end + "");
        if (model == null) {
            ArticleRemark tempModel = new ArticleRemark(start, end);
            tempModel.setColor(color);
            articleRemarkMap.put(tempModel.getKey(), tempModel);
        } else {
            model.setColor(color);
        }
    }

    /**
     * 设置背景 并远程保存
     */
    private void setBackGroundColorAndSave(final int start, final int end, final String color) {
        setBackGroundColor(start, end, color);
        // The map entry read here is the one setBackGroundColor just created or updated. One the
        // server already holds (it has an id) is updated, a new one is created.
        ArticleRemark remark = articleRemarkMap.get(start + "_" + end + "");
        if (remark.getId() > 0) {
            updateRemarkToRemote(remark);
        } else {
            saveRemarkToRemote(remark);
        }
    }

    private void saveRemarkToRemote(ArticleRemark remark) {
        // Only label, start, ending and colour go into the create request; the selected text is
        // not sent by this method.
        CreateArticleRemark createArticleRemark = new CreateArticleRemark();
        createArticleRemark.setLabel(remark.getLabel());
        createArticleRemark.setEnding(remark.getEnding());
        createArticleRemark.setStart(remark.getStart());
        createArticleRemark.setColor(remark.getColor());
        ArticleServer.getInstance().createArticleRemark(articleId, createArticleRemark, new DefaultBackHandler<ArticleRemark>() {
            @Override
            public void onRequestSuccess(ArticleRemark articleRemark) {
                // The server copy replaces the local entry, so later updates and deletes use the
                // id it carries. The article fragment is then asked to collect the article.
                articleRemarkMap.put(articleRemark.getStart() + "_" + articleRemark.getEnding(), articleRemark);
                HandlerUtil.getInstance().sendMessage(HandlerUtil.HandlerKey.FRAGMENT_ARTICLE, HandlerUtil.MessageCode.COLLECTION_ARTICLE);
            }

            @Override
            public void onRequestError(int errorCode, ErrorData errorData) {

            }

            @Override
            public void onNetError(String message) {

            }
        });
    }


    private void updateRemarkToRemote(ArticleRemark remark) {
        // The handler overrides no callbacks, so the result of an update is not used here.
        ArticleServer.getInstance().updateArticleRemark(articleId, remark.getId(), remark.getCreateRemark(), new DefaultBackHandler<ArticleRemark>() {

        });
    }

    private void deleteRemarkToRemote(int remarkId) {
        // Both callbacks are empty, so the local entry and spans are removed by the caller
        // whatever the server answers.
        ArticleServer.getInstance().deleteArticleRemark(articleId, remarkId, new DefaultBackHandler<ArticleRemark>() {
            @Override
            public void onRequestSuccess(ArticleRemark articleRemark) {

            }

            @Override
            public void onRequestError(int errorCode, ErrorData errorData) {

            }
        });
    }

    /**
     * The label marker covers end-1..end+1 and its clickable part covers end..end+1. At the end of
     * the text there is no character after the selection, so both stop at the text's end and the
     * clickable part takes the selection's last character.
     */
    private void setLableTagSpan(String color, final int start, final int end) {
        SpannableStringBuilder builder = new SpannableStringBuilder(mSelectableTextView.getText());
        // With text of length 20 and end 20, tagEnd is 20, so the marker covers 19..20 and the
        // click part 19..20. With end 10 they cover 9..11 and 10..11.
        final int tagEnd = Math.min(end + 1, builder.length());
        builder.setSpan(new CommentLabelSpan(mContext, color), end - 1, tagEnd, SpannableStringBuilder.SPAN_EXCLUSIVE_EXCLUSIVE);
        builder.setSpan(new MyClickableSpan(start, end) {
            @Override
            public void onClicked(View view) {
                //处理点击事件
                isSpanClick = true;
                showLableWindow(start, end);
            }
        }, tagEnd - 1, tagEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        mSelectableTextView.setText(builder, TextView.BufferType.SPANNABLE);
    }

    final void showLableWindow(int start, int end) {
        // The remark must already be in the map; the label popup is placed at x 0 and the y last
        // touched on the mask.
        ArticleRemark model = articleRemarkMap.get(start + "_" + end + "");
        new LableWindowProvider(mContext, maskView, model.getLabel(), 0, touchY).showLableWindow();
    }

    /**
     * 清除相应的Span
     *
     * @param start
     * @param end
     */
    private void cleanSpans(int start, int end) {
        // Each span type is removed in its own pass over the range.
        for (int i = 0; i < spanClass.length; i++) {
            removeSpans(start, end, spanClass[i]);
        }
    }

    /**
     * 清楚相应的SPAN
     *
     * @param start
     * @param end
     */
    private void removeSpans(final int start, final int end, final Class spanType) {
        // The cast relies on the text having been set as spannable, as setBackGroundColor and
        // setLableTagSpan do.
        Spannable spans = (Spannable) mSelectableTextView.getText();

        for (Object span : spans.getSpans(start, end, spanType)) {
            spans.removeSpan(span);
        }
    }

    /**
     * 存不存在相应的Span
     *
     * @param start
     * @param end
     * @param spanType
     * @return
     */
    private boolean checkSpan(final android.text.SpannableStringBuilder span, final int start, final int end, final Class spanType) {

        // getSpans returns every span of the type that overlaps start..end, not only spans exactly
        // on that range.
        Object[] spans = span.getSpans(start, end, spanType);

        GKLog.i(TAG, " spans size " + spans.length);
        if (spans.length > 0) return true;
        else return false;
    }

    /**
     * 设置需要控制的TextView
     *
     * @param selectableTextView
     */
    public void setCurrentTextView(SelectableTextView selectableTextView) {
        GKLog.i(TAG, "  setCurrentTextView ");
        mSelectableTextView = selectableTextView;
        // LinkMovementMethod dispatches taps to the ClickableSpans this class places on highlights
        // and label markers.
        mSelectableTextView.setMovementMethod(LinkMovementMethod.getInstance());
        // Paint, then listeners, then clearing the map: any remarks held for a previously managed
        // view are dropped here.
        initView();
    }

    private void initView() {
        initTextPaint();
        initEventHandler();
        initDate();
    }

    /**
     * 数据控制
     */
    private void initDate() {
        // Remarks must be loaded after setCurrentTextView, since this clear would otherwise
        // discard them.
        articleRemarkMap.clear();
    }

    /**
     * 添加服务器上的数据
     *
     * @param model
     */
    public void setLableDate(ArticleRemark model) {
        // A missing key, or one that is the text "null", is rebuilt from start and ending, so
        // every stored remark can be found by its range.
        if (model.getKey() == null || "null".equals(model.getKey())) {
            model.setKey(model.getStart() + "_" + model.getEnding() + "");
        }
        articleRemarkMap.put(model.getKey(), model);
    }

    /**
     * 清除标签数据
     */
    public void cleanLableDate() {
        articleRemarkMap.clear();
    }


    /**
     * 升级记录数据
     */
    public void upDateByModel(ArticleRemark model) {
        if (model != null) {

            GKLog.i(TAG, " remark >>> " + model.toString());
            // An entry missing from the map means a new remark, which gets yellow and a create
            // request; an entry that exists keeps its stored colour and is sent as an update.
            ArticleRemark tempModel = articleRemarkMap.get(model.getKey());
            if (tempModel == null) {
                model.setColor(COLOR_YELLOW);
                // setBackGroundColor puts an entry in the map, which the following lines then fill
                // with the model's selected text and label.
                setBackGroundColor(model.getStart(), model.getEnding(), COLOR_YELLOW);
                articleRemarkMap.get(model.getKey()).setSelectedText(model.getSelectedText());
                articleRemarkMap.get(model.getKey()).setLabel(model.getLabel());
                // An empty or null label removes the marker spans that sit right after the range;
                // a non-empty one draws the marker in the highlight's colour.
                if (model.getLabel() == null || model.getLabel().length() <= 0) {
                    cleanSpans(model.getEnding(), model.getEnding() + 1);
                } else {
                    setLableTagSpan(COLOR_YELLOW, model.getStart(), model.getEnding());
                }
                // The model itself is sent, so the create request carries its label and the yellow
                // colour set just above.
                saveRemarkToRemote(model);
            } else {
                setBackGroundColor(tempModel.getStart(), tempModel.getEnding(), tempModel.getColor());
                articleRemarkMap.get(model.getKey()).setSelectedText(model.getSelectedText());
                articleRemarkMap.get(model.getKey()).setLabel(model.getLabel());
                if (model.getLabel() == null || model.getLabel().length() <= 0) {
                    cleanSpans(model.getEnding(), model.getEnding() + 1);
                } else {
                    setLableTagSpan(tempModel.getColor(), model.getStart(), model.getEnding());
                }
                // The stored entry is sent as an update, carrying the label and selected text just
                // copied onto it.
                updateRemarkToRemote(tempModel);
            }
        }
    }

    /**
     * 初始化记录数据
     */
    public void initDateByModel(ArticleRemark model) {
        // Same span and map steps as upDateByModel, but nothing is sent to the server, as the data
        // came from it.
        if (model != null) {
            ArticleRemark tempModel = articleRemarkMap.get(model.getKey());
            if (tempModel == null) {
                // For a remark not yet in the map the highlight starts out yellow, whatever colour
                // the model carries.
                setBackGroundColor(model.getStart(), model.getEnding(), COLOR_YELLOW);
                articleRemarkMap.get(model.getKey()).setSelectedText(model.getSelectedText());
                articleRemarkMap.get(model.getKey()).setLabel(model.getLabel());
                if (model.getLabel() == null || model.getLabel().length() <= 0) {
                    cleanSpans(model.getEnding(), model.getEnding() + 1);
                } else {
                    setLableTagSpan(COLOR_YELLOW, model.getStart(), model.getEnding());
                }
            } else {
                // Reached for remarks loaded through initSpanByArticleRemarks, since setLableDate
                // has already stored them, so the colour they came with is kept.
                setBackGroundColor(tempModel.getStart(), tempModel.getEnding(), tempModel.getColor());
                articleRemarkMap.get(model.getKey()).setSelectedText(model.getSelectedText());
                articleRemarkMap.get(model.getKey()).setLabel(model.getLabel());
                if (model.getLabel() == null || model.getLabel().length() <= 0) {
                    cleanSpans(model.getEnding(), model.getEnding() + 1);
                } else {
                    setLableTagSpan(tempModel.getColor(), model.getStart(), model.getEnding());
                }
            }
        }
    }

    /**
     * 初始 文本画笔的数据
     */
    private void initTextPaint() {
        // Text size comes from the text_size dimension and density from the activity's display
        // metrics.
        mTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        mTextPaint.density = mContext.getResources().getDisplayMetrics().density;
        mTextPaint.setTypeface(Typeface.defaultFromStyle(
                Typeface.NORMAL));
        mTextPaint.setTextSize(mContext.getResources().getDimensionPixelSize(R.dimen.text_size));
    }

    /**
     * 设置全屏遮罩层
     *
     * @param maskView
     */
    public void setMaskView(View maskView) {
        this.maskView = maskView;
        // The listener only records coordinates and returns false, so the mask still gets its
        // usual touch handling.
        this.maskView.setOnTouchListener(new MashOnTouchHandler());
    }

    /**
     * 使用从服务器上得到的数据初始化
     *
     * @param titleList
     */
    public void initSpanByArticleRemarks(ArrayList<ArticleRemark> titleList) {
        // Each remark is stored before its spans are drawn, so initDateByModel finds it and uses
        // its own colour.
        for (ArticleRemark model : titleList) {
            setLableDate(model);
            initDateByModel(model);
        }
    }

    /**
     * 为TextView 添加事件监听
     */
    private void initEventHandler() {
        mSelectableTextView.setOnLongClickListener(new OnLongClickHandler());
        mSelectableTextView.setOnTouchListener(new OnTouchHandler());
        mSelectableTextView.setOnCursorStateChangedListener(new CusorChangeHandler());
        mSelectableTextView.setOnClickListener(new OnClickHandler());
        // Cleared on each new view so a flag left over from an earlier span tap cannot swallow the
        // first click.
        isSpanClick = false;
    }

    private class OnLongClickHandler implements View.OnLongClickListener {

        @Override
        public boolean onLongClick(View v) {
            // A range already covered by a remark or containing a click span gets no new
            // selection, so long presses on highlights fall through to their own popups.
            int[] poStart = mSelectableTextView.getTouchPosition();
            if (!checkSelection(poStart[0], poStart[1]) &&
                    !containClickableSpan(poStart[0], poStart[1]) &&
                    !mSelectableTextView.isSelectCursorShowing()) {
                mSelectableTextView.showSelectionCursors();
            }
            // Returning true consumes the long press, so no click follows it.
            return true;
        }
    }

    private class OnTouchHandler implements View.OnTouchListener {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // The touch point is passed on first, so getTouchPosition reflects the press the
            // long-click handler then checks.
            mSelectableTextView.setTouchPoint((int) event.getX(), (int) event.getY());
            // Lifting a finger while the cursors show opens the option popup; showNormalWindow
            // does nothing if one is already open.
            if (event.getAction() == MotionEvent.ACTION_UP && mSelectableTextView.isSelectCursorShowing()) {
                showNormalWindow();
            }
            // Returning false lets the view go on to its long-click, click and span handling.
            return false;
        }
    }

    private class OnClickHandler implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            GKLog.i(TAG, "   onClick item ");
            // A tap on a span sets the flag first, then the view's own click arrives here and only
            // resets it.
            if (isSpanClick) {
                isSpanClick = false;
            } else {
                mSelectableTextView.hideCursor();
                hideOptionWindow();
            }
        }
    }

    private void hideOptionWindow() {
        // Dismissing runs the popup's dismiss listener, which calls onPopupDismiss and releases
        // the provider.
        if (mPopUpWiondwProvider != null) {
            mPopUpWiondwProvider.dismissWindow();
        }
    }

    //设置遮罩ontouch 事件
    private class MashOnTouchHandler implements View.OnTouchListener {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Stored for the next popup, not used to move anything here.
            touchX = (int) event.getX();
            touchY = (int) event.getY();
            return false;
        }
    }

    /**
     * 显示PopupWindow 被点中区域坐标
     */
    public void showSelectedWindow(final int start, final int end) {
        // Always replaces the current provider.
        mPopUpWiondwProvider = new PopupWindowProvider(mContext, PopupWindowProvider.SHOWTYPESELECTED, maskView, mSelectableTextView);
        // The manager is the back listener, so button taps reach onItemClick and dismissal reaches
        // onPopupDismiss.
        mPopUpWiondwProvider.setBackListener(this);
        mPopUpWiondwProvider.setSelectStartEnd(start, end);
        mPopUpWiondwProvider.setTouchCoordinate(touchX, touchY);
        mPopUpWiondwProvider.showPopupWindow();
    }


    /**
     * 显示PopupWindow 选中区域坐标
     */
    private void showNormalWindow() {
        // Only one normal popup at a time: the provider stays non-null until onPopupDismiss clears
        // it.
        if (mPopUpWiondwProvider == null) {
            mPopUpWiondwProvider = new PopupWindowProvider(mContext, PopupWindowProvider.SHOWTYPENORMAL, mSelectableTextView, mSelectableTextView);
            mPopUpWiondwProvider.setBackListener(this);
            mPopUpWiondwProvider.setSelectStartEnd(mSelectableTextView.getCursorSelection().getStart(),
                    mSelectableTextView.getCursorSelection().getEnd());
            mPopUpWiondwProvider.setStartEndCoordinate(cursorStartX, cursorStartY, cursorEndX, cursorEndY);
            mPopUpWiondwProvider.showPopupWindow();
        }
    }

    /**
     * Builds and shows one option popup. SHOWTYPENORMAL anchors it to the text view and places it
     * by the cursor positions; SHOWTYPESELECTED anchors it to the mask and places it by the touch
     * point.
     */
    class PopupWindowProvider {

        //往下,划上面子
        private static final int SELECTEDUP = 3;
        //往下, 划下面子
        private static final int SELECTEDDOWN = 2;
        //往上,人在下面子
        private static final int NORMALUP = 1;
        //往上,人在上面子
        private static final int NORMALDOWN = 0;
        //全选或者点击的状态
        private static final int SHOWTYPESELECTED = 5;
        //选中或者点击的状态
        private static final int SHOWTYPENORMAL = 4;

        private View anchorView;
        private int showType;
        private Activity mActivity;

        private int startIndex;
        private int endIndex;
        private int startX;
        private int startY;
        private int endX;
        private int endY;
        private int touchX;
        private int touchY;

        /**
         * True from when the popup is shown until its dismiss listener runs.
         */
        boolean optionShowing;

        PopupMenuWindowBackListener backListener;

        private PopupWindow mPopUpWiondw;
        private PopupWindow mPopupWindow;

        private SelectableTextView targetView;

        private PopItemOnClick mPopButtonClick;

        public PopupWindowProvider(Activity mActivity, int showType, View anchorView, SelectableTextView target) {
            this.mActivity = mActivity;
            this.showType = showType;
            this.anchorView = anchorView;
            this.targetView = target;
            this.optionShowing = false;
            mPopButtonClick = new PopItemOnClick();
        }

        private class PopItemOnClick implements View.OnClickListener {
            @Override
            public void onClick(View v) {
                // Every button goes through this one handler, which passes the button id with the
                // stored range; the manager tells the buttons apart.
                backListener.onItemClick(v.getId(), startIndex, endIndex);
            }
        }

        public void setSelectStartEnd(int startIndex, int endIndex) {
            this.startIndex = startIndex;
            this.endIndex = endIndex;
        }

        public void setStartEndCoordinate(int startX, int startY, int endX, int endY) {
            this.startX = startX;
            this.startY = startY;
            this.endX = endX;
            this.endY = endY;
        }

        public void setTouchCoordinate(int X, int Y) {
            this.touchX = X;
            this.touchY = Y;
        }

        public boolean isOptionShowing() {
            return optionShowing;
        }

        public void setBackListener(PopupMenuWindowBackListener backListener) {
            this.backListener = backListener;
        }

        public void cleanBackListener() {
            this.backListener = null;
        }

        /**
         * 显示PopupWindow
         */
        public void showPopupWindow() {
            // Any show type other than SHOWTYPENORMAL takes the selected-range path.
            if (showType == SHOWTYPENORMAL) {
                showNormalWindow();
            } else {
                showSelectedWindow();
            }
        }

        /**
         * 主动退出
         */
        public void dismissWindow() {
            // Does nothing if the popup was never shown.
            if (mPopUpWiondw != null) {
                mPopUpWiondw.dismiss();
            }
        }

        private void showNormalWindow() {
            optionShowing = true;
            // The popup's y is the start cursor's y less 200; with startY 600 it opens at y 400,
            // measured from the anchor's top.
            showPopWindowDownNormal(NORMALDOWN, anchorView, Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, startY - 200);
        }

        private void showSelectedWindow() {
            optionShowing = true;
            // Touches in the upper half open the popup at the touch point, lower ones 200 above
            // it; with SCREENHEIGHT 1920, touchY 700 gives y 700 and touchY 1500 gives y 1300.
            if (touchY < DeviceControl.getInstance().getDevice().SCREENHEIGHT / 2)
                showPopWindowDownNormal(SELECTEDUP, anchorView, Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, touchY);
            else
                showPopWindowDownNormal(SELECTEDDOWN, anchorView, Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, touchY - 200);
        }

        /**
         * Popup
         *
         * @param contentItem
         * @param anchorView
         * @param gravity
         * @param x
         */
        private void showPopWindowDownNormal(int contentItem, View anchorView, int gravity, int x, int y) {
            // A new PopupWindow is built on each show; mPopUpWiondw keeps the latest so
            // dismissWindow can close it.
            mPopUpWiondw = new PopupWindow(getPopWindowContentView(contentItem), ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            ColorDrawable cd = new ColorDrawable(Color.TRANSPARENT);
            mPopUpWiondw.setBackgroundDrawable(cd);
            mPopUpWiondw.setOutsideTouchable(false);
            mPopUpWiondw.setFocusable(true);
            mPopUpWiondw.update();
            // Dismissal by any route clears the flag and tells the manager, which drops this
            // provider so the next selection can open a fresh popup.
            mPopUpWiondw.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    optionShowing = false;
                    backListener.onPopupDismiss();
                }
            });
            // With TOP and CENTER_HORIZONTAL, x 0 centres the popup and y is an offset down from
            // the top.
            mPopUpWiondw.showAtLocation(anchorView, gravity, x, y);
        }

        private View getPopWindowContentView(int contentItem) {
            View contentView = null;
            // A content type other than these four leaves contentView null, and the listener setup
            // below would then fail.
            switch (contentItem) {
                case NORMALDOWN:
                    contentView = LayoutInflater.from(mActivity).inflate(R.layout.article_pop_normal_down, null);
                    break;
                case NORMALUP:
                    contentView = LayoutInflater.from(mActivity).inflate(R.layout.article_pop_normal_up, null);
                    break;
                case SELECTEDDOWN:
                    contentView = LayoutInflater.from(mActivity).inflate(R.layout.article_pop_selected_down, null);
                    break;
                case SELECTEDUP:
                    contentView = LayoutInflater.from(mActivity).inflate(R.layout.article_pop_selected_up, null);
                    break;
            }
            // Every layout must contain these five buttons, since findViewById results are used
            // without a null check.
            contentView.findViewById(R.id.lable_button1).setOnClickListener(mPopButtonClick);
            contentView.findViewById(R.id.lable_button2).setOnClickListener(mPopButtonClick);
            contentView.findViewById(R.id.lable_button3).setOnClickListener(mPopButtonClick);
            contentView.findViewById(R.id.text_copy).setOnClickListener(mPopButtonClick);
            contentView.findViewById(R.id.text_lable).setOnClickListener(mPopButtonClick);
            // Only the selected-range layouts have the fourth button, which routes to deleting the
            // remark.
            if (contentItem == SELECTEDDOWN || contentItem == SELECTEDUP) {
                contentView.findViewById(R.id.lable_button4).setOnClickListener(mPopButtonClick);
            }
            return contentView;
        }

    }

    /**
     * 点击选择菜单 分发点击事件
     * 1.改变下划线颜色，给背景 染色！
     * 2.复制事件 到 ClipboardManager
     * 3.添加标签
     *
     * @param itemId
     * @param startIndex
     * @param endIndex
     */
    @Override
    public void onItemClick(int itemId, int startIndex, int endIndex) {
        // Cursors may be dragged past each other, so the ends are ordered first; offsets 12 and 5
        // become the range 5..12 and the key "5_12".
        int start = Math.min(startIndex, endIndex);
        int end = Math.max(startIndex, endIndex);
        // The three colour buttons save the highlight and hide the cursors; copy, label and delete
        // keep their own handling.
        switch (itemId) {
            case R.id.lable_button1:
                setBackGroundColorAndSave(start, end, COLOR_YELLOW);
                mSelectableTextView.hideCursor();
                break;
            case R.id.lable_button2:
                setBackGroundColorAndSave(start, end, COLOR_GREEN);
                mSelectableTextView.hideCursor();
                break;
            case R.id.lable_button3:
                setBackGroundColorAndSave(start, end, COLOR_RED);
                mSelectableTextView.hideCursor();
                break;
            case R.id.text_copy:
                // The toast is shown before the copy is made.
                Toast.makeText(mContext, "已复制到剪贴板", Toast.LENGTH_SHORT).show();
                copyText(start, end);
                break;
            case R.id.text_lable:
                toLable(start, end);
                break;
            case R.id.lable_button4:
                deleteRemart(start, end);
                break;
            default:
                break;
        }
        // Closing the popup after every button sends the dismiss callback, which releases the
        // provider.
        hideOptionWindow();
    }

    private void deleteRemart(int start, int end) {
        // The server delete is sent only for a range found in the map, but the local entry and
        // spans are cleared either way.
        ArticleRemark remark = articleRemarkMap.get(start + "_" + end + "");
        if (remark != null) {
            deleteRemarkToRemote(remark.getId());
        }
        articleRemarkMap.remove(start + "_" + end + "");
        // Going to end + 1 also catches the label marker, which reaches one character past the
        // range.
        cleanSpans(start, end + 1);
    }

    /* 复制
         */
    private void copyText(int start, int end) {
        ClipboardManager cmb = (ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);
        // subSequence excludes end, so the range 5..12 copies seven characters.
        cmb.setPrimaryClip(ClipData.newPlainText(null, mSelectableTextView.getText().subSequence(start, end).toString()));
    }

    private void toLable(int start, int end) {
        // An existing remark keeps its id, colour and label; a new one starts from just the range.
        ArticleRemark remark = articleRemarkMap.get(start + "_" + end + "");
        if (remark == null) {
            remark = new ArticleRemark(start, end);
        }
        remark.setSelectedText(mSelectableTextView.getText().subSequence(start, end).toString());
        // The label screen gets the remark with its selected text filled in.
        ArticleLabelFragment.getInstance(remark).showMe();
        hideOptionWindow();
        mSelectableTextView.hideCursor();
    }

    @Override
    public void onPopupDismiss() {
        // The listener is cleared before the provider is dropped, so the old popup cannot call
        // back into the manager.
        if (mPopUpWiondwProvider != null) {
            mPopUpWiondwProvider.cleanBackListener();
            mPopUpWiondwProvider = null;
        }
    }

    private boolean checkSelection(int start, int end) {
        // True if any remark fully contains the given range; the map is scanned in full, so the
        // cost grows with the number of remarks.
        for (String key : articleRemarkMap.keySet()) {
            ArticleRemark remark = articleRemarkMap.get(key);
            if (remark.getStart() <= start && remark.getEnding() >= end) {
                return true;
            }
        }
        return false;
    }

    private boolean containClickableSpan(int start, int end) {
        // Checks the view's current text for a ClickableSpan overlapping the range, which covers
        // both highlights and label markers.
        return ((Spannable) mSelectableTextView.getText()).getSpans(start, end, ClickableSpan.class).length > 0;
    }

    private class CusorChangeHandler implements SelectableTextView.OnCursorStateChangedListener {

        @Override
        public void onShowCursors(View v, int startX, int startY, int endX, int endY) {
            // Cursor positions are recorded when the cursors appear, so the popup can be placed
            // from them.
            SelectableTextViewManager.this.cursorStartX = startX;
            SelectableTextViewManager.this.cursorStartY = startY;
            SelectableTextViewManager.this.cursorEndX = endX;
            SelectableTextViewManager.this.cursorEndY = endY;
        }

        @Override
        public void onDragStarts(View v) {

        }

        @Override
        public void onPositionChanged(View v, boolean isStartC, int px, int py, int curStartoffset, int curEndoffset) {
            if (isStartC) {
                SelectableTextViewManager.this.cursorStartX = px;
                // Only the cursor that moved is updated, and its y is shifted by dexy.
                SelectableTextViewManager.this.cursorStartY = py + dexy;
            } else {
                SelectableTextViewManager.this.cursorEndX = px;
                SelectableTextViewManager.this.cursorEndY = py + dexy;
            }
        }

        @Override
        public void onHideCursors(View v) {

        }

        @Override
        public void onCusorPassUp(boolean isStartCursor) {
            // When a cursor is released with the selection still showing and no popup open, the
            // option popup is opened.
            if (mSelectableTextView.isSelectCursorShowing() && mPopUpWiondwProvider == null) {
                showNormalWindow();
            }
        }

        @Override
        public void onViewScroll(int startX, int startY, int endX, int endY) {
            // Scrolling replaces all four positions at once with those the view reports.
            SelectableTextViewManager.this.cursorStartX = startX;
            SelectableTextViewManager.this.cursorStartY = startY;
            SelectableTextViewManager.this.cursorEndX = endX;
            SelectableTextViewManager.this.cursorEndY = endY;
        }

    }

    /**
     * 新增标签 显示问题的PopupWindow
     */
    private class LableWindowProvider {
        /**
         * ARROW_UP uses the layout for touches near the top and opens at the touch point;
         * ARROW_DOWN opens the window its own height above it.
         */
        private static final int ARROW_UP = 0;
        private static final int ARROW_DOWN = 1;

        private PopupWindow lableWindow;
        private Activity mActivity;
        private View mAnchorView;
        private String mShowText;
        private int windowWidth;
        private int windowHeight;
        private int touchX;
        private int touchY;
        private int textSize;

        private int currentType;

        public LableWindowProvider(Activity activity, View anchorView, String show, int touchX, int touchY) {
            this.mActivity = activity;
            this.mAnchorView = anchorView;
            this.mShowText = show;
            this.touchX = touchX;
            this.touchY = touchY;
            // Starting size from dimensions; ajustViewSize may shrink both before the window is
            // built.
            windowWidth = (int) mActivity.getResources().getDimension(R.dimen.article_popup_lablewidth);
            windowHeight = (int) mActivity.getResources().getDimension(R.dimen.article_popup_lableheight);
        }

        public void showLableWindow() {
            // getPopupWindowByCoordinate runs as the first argument, before the width and height
            // are read, so the window gets the adjusted size and currentType is set before the
            // branch below.
            lableWindow = new PopupWindow(getPopupWindowByCoordinate(), windowWidth, windowHeight);
            ColorDrawable cd = new ColorDrawable(Color.TRANSPARENT);
            lableWindow.setBackgroundDrawable(cd);
            lableWindow.setOutsideTouchable(false);
            lableWindow.setFocusable(true);
            lableWindow.update();
            // With touchY 1200 and windowHeight 150 the down-arrow window opens at y 1050.
            if (currentType == ARROW_DOWN) {
                lableWindow.showAtLocation(mAnchorView, Gravity.TOP | Gravity.CENTER_HORIZONTAL, touchX, touchY - windowHeight);
            } else {
                lableWindow.showAtLocation(mAnchorView, Gravity.TOP | Gravity.CENTER_HORIZONTAL, touchX, touchY);
            }
        }

        /**
         * 据点击坐标位置，获取LABLEWINDOW 样式娿
         *
         * @return
         */
        private View getPopupWindowByCoordinate() {
            View contentView;
            // Touches in the top third of the screen get the up-arrow layout, lower ones the
            // down-arrow layout.
            if (touchY < DeviceControl.getInstance().getDevice().SCREENHEIGHT / 3) {
                currentType = ARROW_UP;
                contentView = LayoutInflater.from(mActivity).inflate(R.layout.article_pop_lable_up, null);
            } else {
                currentType = ARROW_DOWN;
                contentView = LayoutInflater.from(mActivity).inflate(R.layout.article_pop_lable_down, null);
            }
            TextView showView = (TextView) contentView.findViewById(R.id.textview_lable);
            // The label is wrapped in a StringBuilder, so a null label fails here.
            showView.setText(new StringBuilder(mShowText));
            GKLog.i(TAG, " linecount >>> " + showView.getLineCount());
            GKLog.i(TAG, " lineHeight >>> " + showView.getLineHeight());
            GKLog.i(TAG, " textSize >>> " + showView.getTextSize());
            ajustViewSize(showView);
            return contentView;
        }

        private void ajustViewSize(TextView showText) {
            Paint paint = showText.getPaint();
            CharSequence text = showText.getText();
            int padding = (int) mActivity.getResources().getDimension(R.dimen.article_popup_padding);
            // The room for text is the window size less padding on both sides; with windowWidth
            // 300 and padding 20, preWidth is 260.
            int preWidth = windowWidth - 2 * padding;
            int preHeight = windowHeight - 2 * padding;
            int maxHeight = showText.getLineHeight();
            int maxWidth = 0;
            int wrapCount = 0;
            // Adds character widths one by one; each time the running width reaches preWidth a
            // line is counted, the height grows by one line and the width restarts at zero.
            for (int i = 0; i < text.length(); i++) {
                maxWidth += paint.measureText(text, i, i + 1);
                if (maxWidth >= preWidth) {
                    wrapCount++;
                    maxHeight = maxHeight + showText.getLineHeight();
                    maxWidth = 0;
                }
            }
            // Text that fits on one line narrows the window to its width; with padding 20 and text
            // width 150 the window becomes 190 wide.
            if (wrapCount <= 0) {
                windowWidth = 2 * padding + maxWidth;
            }
            // Height shrinks only when the measured lines fit; one line of height 40 with padding
            // 20 gives 80.
            if (maxHeight < preHeight) {
                windowHeight = 2 * padding + maxHeight;
            }
        }

        /**
         * Only valid after showLableWindow has created the window.
         */
        public void dismissWindow() {
            lableWindow.dismiss();
        }

    }

}
