package com.telnovik.share;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;

/**
 * The social apps' SDKs can't be had: each share wrapper hands the text, link or picture to
 * Android as an ACTION_SEND Intent, aimed at the social app when it is installed, else at the
 * system's share chooser.
 */
class ShareIntents {

	static Intent text(String text) {
		Intent send = new Intent(Intent.ACTION_SEND);
		send.setType("text/plain");
		send.putExtra(Intent.EXTRA_TEXT, text);
		return send;
	}

	static Intent image(Context context, Bitmap bitmap, String path) {
		Uri uri = null;
		if (path != null && new File(path).exists())
			uri = Uri.fromFile(new File(path));
		else if (path != null)
			uri = Uri.parse(path);
		else if (bitmap != null) {
			String inserted = MediaStore.Images.Media.insertImage(context.getContentResolver(), bitmap, "share", null);
			if (inserted != null)
				uri = Uri.parse(inserted);
		}
		Intent send = new Intent(Intent.ACTION_SEND);
		send.setType("image/*");
		if (uri != null)
			send.putExtra(Intent.EXTRA_STREAM, uri);
		return send;
	}

	/** Title, description and link in one text, skipping the parts that are missing. */
	static String join(String... parts) {
		StringBuilder sb = new StringBuilder();
		for (String p : parts) {
			if (p == null || p.length() == 0)
				continue;
			if (sb.length() > 0)
				sb.append('\n');
			sb.append(p);
		}
		return sb.toString();
	}

	/** Starts the Intent in the given app (a package, or package/activity), or in the chooser. */
	static void start(Context context, Intent send, String target) {
		Intent targeted = new Intent(send);
		int slash = target.indexOf('/');
		if (slash < 0)
			targeted.setPackage(target);
		else
			targeted.setComponent(new ComponentName(target.substring(0, slash), target.substring(slash + 1)));
		Intent chosen = targeted.resolveActivity(context.getPackageManager()) != null
				? targeted : Intent.createChooser(send, null);
		chosen.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			context.startActivity(chosen);
		} catch (ActivityNotFoundException e) {
			e.printStackTrace();
		}
	}
}
