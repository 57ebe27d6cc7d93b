package com.quadator.tafb.utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;

/** Turns chat text into what the chat list shows: "[face_NNN]" tokens become their face icons. */
public class ExpressionUtil {
	/** The image URL of the last message that was an image message. */
	public static String key;

	private static final Pattern FACE = Pattern.compile("\\[face_\\d{3}\\]");
	private static final Pattern IMAGE = Pattern.compile("https?://\\S+?\\.(?:jpg|jpeg|png|gif|bmp)",
			Pattern.CASE_INSENSITIVE);

	/**
	 * For an image message (one holding an image URL) sets key to that URL and returns "0";
	 * otherwise returns the text with an ImageSpan of FaceUtil's icon over each face token.
	 */
	public static SpannableString getExpressionString(Context context, String str) {
		Matcher image = IMAGE.matcher(str);
		if (image.find()) {
			key = image.group();
			return new SpannableString("0");
		}
		SpannableString spannable = new SpannableString(str);
		Matcher face = FACE.matcher(str);
		while (face.find()) {
			for (int i = 0; i < FaceUtil.faces_url.length && i < FaceUtil.faces_icon.length; i++) {
				if (FaceUtil.faces_url[i].equals(face.group())) {
					spannable.setSpan(new ImageSpan(context, FaceUtil.faces_icon[i]), face.start(), face.end(),
							Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					break;
				}
			}
		}
		return spannable;
	}
}
