/*
 * Html.TagHandler for list markup: a stack holds one entry per open ul or ol, each li reads the
 * innermost entry, and newLine keeps each item on its own line. For example, <ol><li>a<li>b</ol>
 * renders as "1. a" then "2. b".
 */
package com.veltadex.moocmate.ui.helper;

import android.text.Editable;
import android.text.Html;

import org.xml.sax.XMLReader;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Renders the list tags Html.fromHtml leaves out: each li starts a new line with a bullet, or with
 * its number inside an ol.
 */
public class HtmlTagHandler implements Html.TagHandler {
    // One entry per open list: the last number used in an ol, or -1 for a ul.
    private final Deque<Integer> mLists = new ArrayDeque<>();

    @Override
    public void handleTag(boolean opening, String tag, Editable output, XMLReader xmlReader) {
        if ("ul".equalsIgnoreCase(tag) || "ol".equalsIgnoreCase(tag)) {
            if (opening) {
                mLists.push("ul".equalsIgnoreCase(tag) ? -1 : 0);
            } else if (!mLists.isEmpty()) {
                mLists.pop();
            }
            newLine(output);
        } else if ("li".equalsIgnoreCase(tag) && opening) {
            newLine(output);
            // An li outside any list, or inside a ul, gets a bullet. After a nested ul closes, the
            // outer ol resumes its count.
            if (mLists.isEmpty() || mLists.peek() < 0) {
                output.append("• ");
            } else {
                int number = mLists.pop() + 1;
                mLists.push(number);
                output.append(number + ". ");
            }
        }
    }

    private static void newLine(Editable output) {
        // Breaks only when the text is non-empty and does not already end in a newline, so no
        // blank line appears at the start and none is doubled.
        if (output.length() > 0 && output.charAt(output.length() - 1) != '\n') {
            output.append('\n');
        }
    }
}
