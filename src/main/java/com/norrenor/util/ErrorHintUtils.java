/*
 * Sets the TextView's error popup to the hint colored with R.color.color_black_s, then makes the
 * view focusable and focused so the popup shows.
 */
package com.norrenor.util;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.widget.TextView;

import com.norrenor.R;

public class ErrorHintUtils {
	public static void showErrorHint(TextView textview, String hint,
			Context mContext) {
		// A null mContext falls back to the TextView's own context.
		final ForegroundColorSpan fgcs = new ForegroundColorSpan(
				(mContext != null ? mContext : textview.getContext()).getResources().getColor(
						R.color.color_black_s));
		final SpannableStringBuilder highlightHint = new SpannableStringBuilder(
				hint);
		highlightHint.setSpan(fgcs, 0, hint.length(), 0);
		textview.setError(highlightHint);
		textview.setFocusable(true);
		// 需要获得焦点才可以看见提示消息
		textview.requestFocus();
	}
}
