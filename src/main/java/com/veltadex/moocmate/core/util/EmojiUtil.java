/*
 * Maps a fixed set of emoji code points to bundled drawables and uses that table both to render
 * emoji in text as image spans and to feed a paged emoji picker by index. appendEmoji scans a
 * range of a Spannable code point by code point, drops existing ImageSpans there and puts a sized
 * image span over each mapped emoji. The index getters read the same table, whose order is
 * ascending code point because SparseIntArray keeps keys sorted, not the order they are put in.
 */
package com.veltadex.moocmate.core.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.util.SparseIntArray;

import com.veltadex.moocmate.R;

/**
 * emoji utility
 * 
 */
public class EmojiUtil
{
	/**
	 * Filled once in the static block below and only read afterwards; the key is the code point,
	 * the value the drawable resource id.
	 */
	private static SparseIntArray sEmojiMap;

	static
	{
		sEmojiMap = new SparseIntArray();

		sEmojiMap.put(0x1f600, R.drawable.emoji_1f600);
		sEmojiMap.put(0x1f601, R.drawable.emoji_1f601);
		sEmojiMap.put(0x1f602, R.drawable.emoji_1f602);
		sEmojiMap.put(0x1f603, R.drawable.emoji_1f603);
		sEmojiMap.put(0x1f604, R.drawable.emoji_1f604);
		sEmojiMap.put(0x1f605, R.drawable.emoji_1f605);
		sEmojiMap.put(0x1f606, R.drawable.emoji_1f606);
		sEmojiMap.put(0x1f607, R.drawable.emoji_1f607);
		sEmojiMap.put(0x1f608, R.drawable.emoji_1f608);
		sEmojiMap.put(0x1f609, R.drawable.emoji_1f609);
		sEmojiMap.put(0x1f60a, R.drawable.emoji_1f60a);
		sEmojiMap.put(0x1f60b, R.drawable.emoji_1f60b);
		sEmojiMap.put(0x1f60c, R.drawable.emoji_1f60c);
		sEmojiMap.put(0x1f60d, R.drawable.emoji_1f60d);
		sEmojiMap.put(0x1f60e, R.drawable.emoji_1f60e);
		sEmojiMap.put(0x1f60f, R.drawable.emoji_1f60f);
		sEmojiMap.put(0x1f610, R.drawable.emoji_1f610);
		sEmojiMap.put(0x1f611, R.drawable.emoji_1f611);
		sEmojiMap.put(0x1f612, R.drawable.emoji_1f612);
		sEmojiMap.put(0x1f613, R.drawable.emoji_1f613);
		sEmojiMap.put(0x1f614, R.drawable.emoji_1f614);
		sEmojiMap.put(0x1f615, R.drawable.emoji_1f615);
		sEmojiMap.put(0x1f616, R.drawable.emoji_1f616);
		sEmojiMap.put(0x1f617, R.drawable.emoji_1f617);
		sEmojiMap.put(0x1f618, R.drawable.emoji_1f618);
		sEmojiMap.put(0x1f619, R.drawable.emoji_1f619);
		sEmojiMap.put(0x1f61a, R.drawable.emoji_1f61a);
		sEmojiMap.put(0x1f61b, R.drawable.emoji_1f61b);
		sEmojiMap.put(0x1f61c, R.drawable.emoji_1f61c);
		sEmojiMap.put(0x1f61d, R.drawable.emoji_1f61d);
		sEmojiMap.put(0x1f61e, R.drawable.emoji_1f61e);
		sEmojiMap.put(0x1f61f, R.drawable.emoji_1f61f);
		sEmojiMap.put(0x1f620, R.drawable.emoji_1f620);
		sEmojiMap.put(0x1f621, R.drawable.emoji_1f621);
		sEmojiMap.put(0x1f622, R.drawable.emoji_1f622);
		sEmojiMap.put(0x1f623, R.drawable.emoji_1f623);
		sEmojiMap.put(0x1f624, R.drawable.emoji_1f624);
		sEmojiMap.put(0x1f625, R.drawable.emoji_1f625);
		sEmojiMap.put(0x1f626, R.drawable.emoji_1f626);
		sEmojiMap.put(0x1f627, R.drawable.emoji_1f627);
		sEmojiMap.put(0x1f628, R.drawable.emoji_1f628);
		sEmojiMap.put(0x1f629, R.drawable.emoji_1f629);
		sEmojiMap.put(0x1f62a, R.drawable.emoji_1f62a);
		sEmojiMap.put(0x1f62b, R.drawable.emoji_1f62b);
		sEmojiMap.put(0x1f62c, R.drawable.emoji_1f62c);
		sEmojiMap.put(0x1f62d, R.drawable.emoji_1f62d);
		sEmojiMap.put(0x1f62e, R.drawable.emoji_1f62e);
		sEmojiMap.put(0x1f62f, R.drawable.emoji_1f62f);
		sEmojiMap.put(0x1f630, R.drawable.emoji_1f630);
		sEmojiMap.put(0x1f631, R.drawable.emoji_1f631);
		sEmojiMap.put(0x1f632, R.drawable.emoji_1f632);
		sEmojiMap.put(0x1f633, R.drawable.emoji_1f633);
		sEmojiMap.put(0x1f634, R.drawable.emoji_1f634);
		sEmojiMap.put(0x1f635, R.drawable.emoji_1f635);
		sEmojiMap.put(0x1f636, R.drawable.emoji_1f636);
		sEmojiMap.put(0x1f637, R.drawable.emoji_1f637);

		sEmojiMap.put(0x1F440, R.drawable.emoji_1f440);
		sEmojiMap.put(0x1F442, R.drawable.emoji_1f442);
		sEmojiMap.put(0x1F443, R.drawable.emoji_1f443);
		sEmojiMap.put(0x1F444, R.drawable.emoji_1f444);
		sEmojiMap.put(0x1F445, R.drawable.emoji_1f445);
		sEmojiMap.put(0x1F446, R.drawable.emoji_1f446);
		sEmojiMap.put(0x1F447, R.drawable.emoji_1f447);
		sEmojiMap.put(0x1F448, R.drawable.emoji_1f448);
		sEmojiMap.put(0x1F449, R.drawable.emoji_1f449);
		sEmojiMap.put(0x1F450, R.drawable.emoji_1f450);
		sEmojiMap.put(0x1F44A, R.drawable.emoji_1f44a);
		sEmojiMap.put(0x1F44B, R.drawable.emoji_1f44b);
		sEmojiMap.put(0x1F44C, R.drawable.emoji_1f44c);
		sEmojiMap.put(0x1F44D, R.drawable.emoji_1f44d);
		sEmojiMap.put(0x1F44E, R.drawable.emoji_1f44e);
		sEmojiMap.put(0x1F44F, R.drawable.emoji_1f44f);
		sEmojiMap.put(0x1F4AA, R.drawable.emoji_1f4aa);
		sEmojiMap.put(0x1F430, R.drawable.emoji_1f430);
		sEmojiMap.put(0x1F431, R.drawable.emoji_1f431);
		sEmojiMap.put(0x1F432, R.drawable.emoji_1f432);
		sEmojiMap.put(0x1F433, R.drawable.emoji_1f433);
		sEmojiMap.put(0x1F434, R.drawable.emoji_1f434);
		sEmojiMap.put(0x1F435, R.drawable.emoji_1f435);
		sEmojiMap.put(0x1F436, R.drawable.emoji_1f436);
		sEmojiMap.put(0x1F437, R.drawable.emoji_1f437); //pig face
		sEmojiMap.put(0x1F438, R.drawable.emoji_1f438); //frog face
		sEmojiMap.put(0x1F439, R.drawable.emoji_1f439);
		sEmojiMap.put(0x1F43A, R.drawable.emoji_1f43a);

		sEmojiMap.put(0x1F43C, R.drawable.emoji_1f43c);
		sEmojiMap.put(0x1F43D, R.drawable.emoji_1f43d);
		sEmojiMap.put(0x1F419, R.drawable.emoji_1f419);
		sEmojiMap.put(0x1F42D, R.drawable.emoji_1f42d);
		sEmojiMap.put(0x1F42E, R.drawable.emoji_1f42e);
		sEmojiMap.put(0x1F42F, R.drawable.emoji_1f42f);
		sEmojiMap.put(0x1F40D, R.drawable.emoji_1f40d);
		sEmojiMap.put(0x1F47D, R.drawable.emoji_1f47d);
		sEmojiMap.put(0x1F47F, R.drawable.emoji_1f47f);

		sEmojiMap.put(0x1F64F, R.drawable.emoji_1f64f);

		sEmojiMap.put(0x1F381, R.drawable.emoji_1f381);
		sEmojiMap.put(0x1F382, R.drawable.emoji_1f382);
		sEmojiMap.put(0x1F384, R.drawable.emoji_1f384);
		sEmojiMap.put(0x1F389, R.drawable.emoji_1f389);
		sEmojiMap.put(0x26a1, R.drawable.emoji_26a1);
		sEmojiMap.put(0x2764, R.drawable.emoji_2764);
	}

	public static void appendEmoji(Context context, Spannable spannable, int emojiSize)
	{
		// Offset 0 with a negative length covers the whole text.
		appendEmoji(context, spannable, 0, -1, emojiSize);
	}

	public static void appendEmoji(Context context, Spannable spannable, int offset, int length, int emojiSize)
	{
		// E.g. offset 2 on a text of length 10: length 5 gives end 7, while length 8 or more, or
		// -1, gives end 10.
		int end;
		int offsetLength = spannable.length();
		// If length is negative or reaches past the text, run to the end of spannable
		if (length < 0 || length >= offsetLength - offset)
		{
			end = offsetLength;
		}
		else
		{
			end = offset + length;
		}

		// Old image spans in the range are removed first so running this again over edited text
		// does not stack a second image on the same characters.
		ImageSpan[] spans = spannable.getSpans(offset, end, ImageSpan.class);
		for (int i = 0; i < spans.length; i++)
		{
			spannable.removeSpan(spans[i]);
		}

		for (int i = offset; i < end; i++)
		{
			// Code points outside the basic plane occupy two chars, so advance by charCount.
			int codePoint = Character.codePointAt(spannable, i);
			int charCount = Character.charCount(codePoint);
			// Code points up to 0xff are never looked up; SparseIntArray.get returns 0 for a
			// missing key, which the id > 0 test below rejects, and a null context means no images
			// are set.
			Integer id = codePoint > 0xff ? sEmojiMap.get(codePoint) : null;
			if (id != null && id > 0 && context != null)
			{
				Bitmap bm = BitmapFactory.decodeResource(context.getResources(), id);
				ImageSpan span = new ImageSpan(context, bm, ImageSpan.ALIGN_BOTTOM);
				// The drawable is forced to an emojiSize square, whatever the bitmap's own size.
				span.getDrawable().setBounds(0, 0, emojiSize, emojiSize);
				spannable.setSpan(span, i, i + charCount, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
			// Together with the loop's i++ this moves past the whole code point, e.g. for "a"
			// followed by 0x1F600 stored as two chars, i goes 0, 1, then 3, and the span covers
			// chars 1 to 3.
			i += charCount - 1;
		}
	}

	/**
	 * index counts in ascending code point order, the same order as getCodePoint; the span covers
	 * the whole one- or two-char string and keeps the bitmap's own size.
	 */
	public static Spannable getEmojiSpan(Context context, int index) {
		int codePoint = sEmojiMap.keyAt(index);
		String str = String.valueOf(Character.toChars(codePoint));
		Spannable spannable = new SpannableString(str);
		Bitmap bm = BitmapFactory.decodeResource(context.getResources(), sEmojiMap.get(codePoint));
		spannable.setSpan(new ImageSpan(context, bm), 0, spannable.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		return spannable;
	}

    public static int getCodePoint(int index) {
        return sEmojiMap.keyAt(index);
    }

	public static int getResID(int index)
	{
		// Here index counts from the end of the sorted table, so index 0 is the highest code
		// point; getCodePointString uses the same order, getEmojiSpan and getCodePoint the
		// ascending one.
		return sEmojiMap.valueAt(sEmojiMap.size() - 1 - index);
	}

	public static String getCodePointString(int index)
	{
		int codePoint = sEmojiMap.keyAt(sEmojiMap.size() - 1 - index);
		// Character.toChars yields two chars for code points above 0xFFFF and one for those in the
		// basic plane such as 0x2764.
		return String.valueOf(Character.toChars(codePoint));
	}

	public static int getEachPageCount()
	{
		return 20;
	}

	public static int getPageCount()
	{
		// Rounds up so a partial last page counts; the 100 entries put above give 100 / 20 = 5
		// pages, and 101 would give 6.
		return (int) Math.ceil((double) sEmojiMap.size() / getEachPageCount());
	}
}
