/*
 * Static string helpers used across the app: shortening and cleaning text, finding and classifying
 * links, splitting file paths, turning a numeric user id into a fixed-width code, copying to the
 * clipboard and resolving a media content Uri to a file path. The methods are independent of each
 * other. checkBlank is built on blankFilter, realTextCount uses the same whitespace-removal regex,
 * and parseUrl relies on isEmpty, which also counts the literal text null as empty.
 */
package com.veltadex.moocmate.core.util;

import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.annotation.ColorInt;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.URLSpan;
import android.util.Patterns;

import com.veltadex.moocmate.R;
import com.veltadex.moocmate.ui.helper.span.MOOCLinkSpan;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * @Description 文本处理工具类
 */
public class TextUtil {

    /**
     * The result length equals limitCharCount: limit minus one characters plus the ellipsis, so
     * "abcdef" with 4 gives "abc…". Needs limitCharCount of at least 1 once src is longer, since
     * substring(0, -1) throws.
     */
    public static String getTrimmedText(String src, int limitCharCount) {
        if (!TextUtils.isEmpty(src) && src.length() > limitCharCount) {
            return src.substring(0, limitCharCount - 1) + "…";
        } else {
            return src;
        }
    }

    /**
     * 解析字符串中的链接
     *
     * @param content
     * @return
     */
    public static String parseUrl(String content) {
        if (!isEmpty(content)) {
            // Returns only the first match of Android's WEB_URL pattern; null when the text is
            // empty, the literal null, or has no link.
            Matcher m = Patterns.WEB_URL.matcher(content);
            if (m.find()) {
                return m.group(0);
            }
        }
        return null;
    }

    /**
     * 是否视频链接
     *
     * @param url web链接
     * @return
     */
    public static boolean isVideoURL(Context context, String url) {

        if (TextUtils.isEmpty(url))
            return false;
        GKLog.i("video url", "url=" + url);
        String[] videWebs = context.getResources().getStringArray(
                R.array.video_sites_list);
        Uri uri = Uri.parse(url);
        String host = uri.getHost();
        if (TextUtils.isEmpty(host))
            host = getHost(url);
        if (TextUtils.isEmpty(host))
            return false;
        String domain;
        // A site matches when its entry is a substring of the host, so an entry also matches any
        // longer host that contains it, such as a subdomain.
        for (String video : videWebs) {
            domain = video;
            if (TextUtils.isEmpty(host) || !host.contains(domain)) {
                continue;
            } else {
                return true;
            }
        }

        // When no listed site matches, a fixed path fragment anywhere in the full url still marks
        // it as video.
        return url.contains("mooc.example/talk/");
    }

    /**
     * 获取host
     *
     * @param url
     * @return
     */
    public static String getHost(String url) {
        if (TextUtils.isEmpty(url))
            return "";
        String host = "";
        String reg = "(?<=//|)((\\w)+\\.)+\\w+";
        Pattern p = Pattern.compile(reg);

        Matcher m = p.matcher(url);
        if (m.find()) {
            host = m.group();
        }
        return host;
    }

    /**
     * 是否momm的链接
     *
     * @param url web链接
     * @return
     */
    public static boolean isMOOCMateURL(String url) {

        return false;
    }

    /**
     * 去除空格
     *
     * @param input
     * @return
     */
    public static String blankFilter(String input) {
        String trimmedStr = "";
        if (input != null) {
            // \s* also matches empty strings, but replacing those with nothing changes nothing;
            // the effect is that all whitespace is removed, not just trimmed at the ends.
            String regEx = "\\s*|\t|\r|\n";
            Pattern p = Pattern.compile(regEx);
            Matcher m = p.matcher(input);
            trimmedStr = m.replaceAll("");
        }
        return trimmedStr;
    }

    /**
     * 限制可输入的字符
     *
     * @param input
     * @return
     */
    public static String eduinfoFilter(String input) {
        String trimmedStr = "";
        if (input != null) {
            // Keeps ASCII letters and digits, CJK ideographs in the 4E00 to 9FFF block and ASCII
            // punctuation; spaces and everything else are dropped, so "北京 大学!" becomes "北京大学!".
            String regEx = "[^A-Za-z0-9\\u4E00-\\u9FFF\\p{Punct}]+";
            Pattern p = Pattern.compile(regEx);
            Matcher m = p.matcher(input);
            trimmedStr = m.replaceAll("");
        }
        return trimmedStr;
    }

    /**
     * 检查字符串是否全是空格
     *
     * @param text
     * @return
     */
    public static boolean checkBlank(String text) {
        // True for null, empty or whitespace-only text, because blankFilter maps null to the empty
        // string.
        return TextUtils.isEmpty(blankFilter(text));
    }

    public static Spannable customClickableSpan(CharSequence rawText, @ColorInt int color) {
        // Copying into a SpannableString keeps any spans rawText already carries, which is where
        // the URLSpans come from; plain text has none and comes back unchanged as a Spannable.
        Spannable spannable = new SpannableString(rawText);
        URLSpan[] urlSpan = spannable.getSpans(0, rawText.length(), URLSpan.class);
        if (urlSpan != null && urlSpan.length > 0) {
            for (URLSpan span : urlSpan) {
                int start = spannable.getSpanStart(span);
                int end = spannable.getSpanEnd(span);
                int flags = spannable.getSpanFlags(span);
                // Each link keeps its start, end and flags, so the replacement span covers exactly
                // the same range.
                spannable.removeSpan(span);
                spannable.setSpan(new MOOCLinkSpan(span.getURL(), color), start, end, flags);
            }
        }
        return spannable;
    }

    public static Spannable customClickableSpan(CharSequence rawText) {
        return customClickableSpan(rawText, Color.parseColor("#089bdf"));
    }

    /**
     * 获取路径中的文件夹路径
     *
     * @param path 输入文件的绝对路径
     * @return 文件所在文件夹的绝对路径
     */
    public static String getFolderPath(String path) {
        int poiSlash = path.lastIndexOf("/");
        // The slash stays in the result; a path with no slash gives an empty string because
        // lastIndexOf returns -1.
        return path.substring(0, poiSlash + 1);
    }

    /**
     * 获取路径中的文件名
     *
     * @param path 输入文件的绝对路径
     * @return 文件名
     */
    public static String getFileName(String path) {
        int poiSlash = path.lastIndexOf("/");
        // With no slash the whole path is returned.
        return path.substring(poiSlash + 1);
    }

    /**
     * 获取路径中的文件夹名
     *
     * @param path 输入文件夹的绝对路径
     * @return 文件夹名
     */
    public static String getFolderName(String path) {
        // Expects a folder path ending in one slash, which is cut off first: /a/b/ gives b.
        String pathTwo = path.substring(0, path.length() - 1);
        int poiSlash = pathTwo.lastIndexOf("/");
        return pathTwo.substring(poiSlash + 1);
    }

    public static String getIMUsername(int userId) {
        // The base-36 text is left-padded with spaces to six characters and upper-cased, then the
        // spaces become zeros: 100 is 2s in base 36, padded to four spaces plus 2s, giving 00002S.
        // Ids needing more than six digits are not cut.
        return String.format("%6s", Integer.toString(userId, Character.MAX_RADIX))
                .toUpperCase(Locale.getDefault()).replaceAll("\\s", "0");
    }

    public static void putOnClipBoard(Context context, String label) {
        ClipboardManager cm = (ClipboardManager)context.getSystemService(Context.CLIPBOARD_SERVICE);
        // The label argument is the copied text; the clip itself carries a null label.
        ClipData.Item item = new ClipData.Item(label);
        String[] mimeTypes = new String[]{ClipDescription.MIMETYPE_TEXT_PLAIN};
        ClipData cd = new ClipData(null, mimeTypes, item);
        cm.setPrimaryClip(cd);
    }

    public static boolean isEmpty(String content) {
        return content == null || content.length() == 0 || "null".equalsIgnoreCase(content);
    }

    /**
     * 去除空格等等的文字实际长度
     * @param input 输入文本
     * @return 需要保存的文本
     */
    public static int realTextCount(String input) {
        String regEx = "\\s*|\t|\r|\n";
        Pattern p = Pattern.compile(regEx);
        Matcher m = p.matcher(input != null ? input : "");
        return m.replaceAll("").length();
    }

    public static String parseMediaUriToFilePath(Context context, Uri contentUri) {
        if(ContentResolver.SCHEME_CONTENT.equalsIgnoreCase(contentUri.getScheme())) {
            String[] filePathColumn = { MediaStore.Images.Media.DATA };
            Cursor cursor = null;
            try {
                cursor = context.getContentResolver().query(contentUri, filePathColumn, null, null, null);
                // A cursor with no row falls through to the Uri path below; the finally block
                // closes the cursor even when the row's value is returned.
                if(cursor != null && cursor.moveToFirst()) {
                    int columnIndex = cursor.getColumnIndexOrThrow(filePathColumn[0]);
                    return cursor.getString(columnIndex);
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        // Non-content Uris, such as file ones, already carry the path.
        return contentUri.getPath();
    }

    public static String getCourseIconUrl(String course_id, int size) {
        // The same size fills both the width and the height of the image query.
        return String.format("http://3.im.example/%s.jpg?imageView2/1/w/%d/h/%d", course_id, size, size);
    }
}
