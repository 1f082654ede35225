/*
 * An EditText whose onTextChanged override is empty and does not call super, so the superclass's
 * handling of that callback is skipped.
 */
package com.veltadex.moocmate.ui.emoticon;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

public class EmoticonEditText extends EditText {
    public EmoticonEditText(Context context) {
        super(context);
    }

    public EmoticonEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
    }


}
