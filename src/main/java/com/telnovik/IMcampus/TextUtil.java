/*
 * Replaces emoji codes, written as "emf0" plus two digits, with image spans of the R.drawable
 * field of the same name. It also builds a one-line digest of a message that never cuts such a
 * code in half.
 */
package com.telnovik.IMcampus;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;

import com.telnovik.main.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TextUtil {
	private Context ctx;

	public TextUtil(Context ctx) {
		this.ctx = ctx;
	}

	public SpannableString replaceEmoj(String msg) {
		SpannableString msgText;
		msgText = new SpannableString(msg);
		Pattern p = Pattern.compile("emf0\\d{2}");// 匹配正则表达式
		Matcher m = p.matcher(msg);
		int flag = 0;
		// msg中匹配到的id字符串作为看R.drawable.class的字段返回相应字段的id值
		// 调用ImageSpan的构造器将图片信息封装成Span spannablestring类似于stringbuilder
		while (m.find()) {
			try {
				// The matched text is used as a field name of R.drawable. A missing field throws
				// NoSuchFieldException, which is caught, and that code stays plain text.
				int result = Integer.parseInt(R.drawable.class.getDeclaredField(
						m.group()).get(null).toString());
				// 返回的是int值
				Drawable drawable = ctx.getResources().getDrawable(
						result);
				// Drawn at 1.5 times intrinsic size, so 32×32 becomes 48×48.
				drawable.setBounds(0, 0,
						(int) (drawable.getIntrinsicWidth() * 1.5),
						(int) (drawable.getIntrinsicHeight() * 1.5));
				ImageSpan imgsp = new ImageSpan(drawable);
				// flag marks the end of the last spanned code, and each code is 6 characters. For
				// "hiemf001xemf002", the first code gives flag 2+6=8 and span 2–8; the second
				// gives 8+1+6=15 and span 9–15.
				flag += msg.substring(flag).indexOf(m.group()) + 6;
				msgText.setSpan(imgsp, flag - 6, flag,
						Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			} catch (NumberFormatException e) {
				e.printStackTrace();
			} catch (SecurityException e) {
				e.printStackTrace();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (NoSuchFieldException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}
		}
		return msgText;
	}

	public SpannableString getTextDigest(String msg) {
		SpannableString digest;
		String s = msg.replace("\n", "");
		// Strings of 18 chars or more are cut to 15 plus "...", or to 10 (or to the start of a code
		// spanning index 10) when chars 10-14 contain "em" or char 14 is 'e', so an emoji code is
		// not split.
		if (s.length() < 18) {
			digest = replaceEmoj(s);
		} else {
			if (s.substring(10, 15).contains("em") || s.charAt(14) == 'e') {
				digest = replaceEmoj(s.substring(0, cutBefore(s, 10)) + "...");
			} else {
				digest = replaceEmoj(s.substring(0, 15) + "...");
			}
		}
		return digest;

	}

	/**
	 * Returns the start of the first code that straddles cut, else cut itself. For
	 * "abcdefghemf001…" the code spans 8–14, so cut 10 gives 8.
	 */
	private int cutBefore(String s, int cut) {
		Matcher m = Pattern.compile("emf0\\d{2}").matcher(s);
		while (m.find()) {
			if (m.start() < cut && m.end() > cut) {
				return m.start();
			}
		}
		return cut;
	}

}
