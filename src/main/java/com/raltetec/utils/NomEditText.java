/*
 * Limits typed or pasted text to letters, space characters and the listed apostrophes and dashes,
 * plus digits when the noDigits attribute is false. The filter reads noDigits on every call, so
 * the value read from XML after the filter is installed still applies.
 */
package com.raltetec.utils;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.InputFilter;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.AttributeSet;

import com.raltetec.app.R;

public class NomEditText extends CustomEditText {

    /**
     * Defaults to true, so digits are refused unless the layout sets noDigits to false.
     */
    boolean noDigits = true;

    public NomEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        setFilters(new InputFilter[] {new CharacterFilter()});

        if (attrs != null) {
            TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.NomEditText);
            noDigits = array.getBoolean(R.styleable.NomEditText_noDigits, true);
            array.recycle();
        }
    }

    private class CharacterFilter implements InputFilter {

        private boolean isAllowedChar(char c) {
            if (Character.isLetter(c) || Character.isSpaceChar(c) ||
                    "`'’ʼ-–—".contains(c + "")) {
                return true;
            }
            if (!noDigits && Character.isDigit(c)) {
                return true;
            }
            return false;
        }

        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            StringBuilder result = new StringBuilder(end-start);
            boolean allCharValid = true;
            for (int i = start; i < end; i++) {
                char c = source.charAt(i);
                if (isAllowedChar(c)) {
                    result.append(c);
                } else {
                    allCharValid = false;
                }
            }

            if(allCharValid) return null;

            // On conserve les spans si la source en a
            if (source instanceof Spanned) {
                // Styled input keeps its spans on the text that remains.
                SpannableString sp = new SpannableString(result);
                TextUtils.copySpansFrom((Spanned) source, start, result.length(), null, sp, 0);
                return sp;
            } else {
                return result;
            }
        }

    }

}
