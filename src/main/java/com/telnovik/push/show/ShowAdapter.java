/*
 * Binds a list of Show records to list rows, showing title, date, place, price and status text
 * plus a poster image. getView reads the image from the external cache directory when a file with
 * the show's image name exists. Otherwise it downloads the image from baseUrl with RetrieveImage,
 * guarding against recycled rows through the ImageView tag. The adapter holds the caller's list
 * directly, so addShow, clear and getShowList all act on that same list.
 */
package com.telnovik.push.show;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.telnovik.configuration.URLConfigClass;
import com.telnovik.main.R;
import com.telnovik.push.db.DatabaseHelper;
import com.telnovik.push.models.Show;
import com.telnovik.xiaoli.RetrieveImage;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.io.File;
import java.util.List;

public class ShowAdapter extends BaseAdapter {

	public static final String TAG = ShowAdapter.class.getSimpleName();

	private List<Show> showList = null;
	private Context mContext;
	private DatabaseHelper databaseHelper = null;
	/**
	 * Image names from each Show are appended to this prefix to form the download URL.
	 */
	private String baseUrl = "http://" + URLConfigClass.server("www.hall.tsinghua.edu.cn") + "/upload_files/image/";
	private ListView listView;

	/**
	 * The list is kept by reference, not copied, so changes made through either side appear in the
	 * other.
	 */
	public ShowAdapter(Context context, List<Show> squares, ListView mListView) {
		showList = squares;
		mContext = context;
		listView = mListView;
	}

	/**
	 * Opened lazily on first call and then cached in databaseHelper.
	 */
	private DatabaseHelper getHelper() {
		if (databaseHelper == null) {
			databaseHelper = OpenHelperManager.getHelper(mContext, DatabaseHelper.class);
		}

		return databaseHelper;
	}

	public boolean addShow(Show square) {
		return showList.add(square);
	}

	public void clear() {
		showList.clear();
		return;
	}

	@Override
	public int getCount() {
		return showList.size();
	}

	@Override
	public Object getItem(int position) {
		if (position > getCount()) {
			return null;
		} else {
			return showList.get(position - 1);
		}
	}

	@Override
	public long getItemId(int positon) {
		return positon;
	}

	@Override
	public View getView(int position, View listItemLayout, ViewGroup parent) {

		// A recycled row is reused as-is, so every field below must be set on each call to avoid
		// showing data from its previous position.
		if (listItemLayout == null) {// the view is not created, we should create
			listItemLayout = LayoutInflater.from(mContext).inflate(R.layout.push_showlist_item_refine, null);
		}

		TextView clipHeader = (TextView) listItemLayout.findViewById(R.id.clipHeader);
		TextView cliptime = (TextView) listItemLayout.findViewById(R.id.clip_time);
		TextView clipplace = (TextView) listItemLayout.findViewById(R.id.clip_place);
		TextView clipprice = (TextView) listItemLayout.findViewById(R.id.clip_price);
		TextView clipstatus = (TextView) listItemLayout.findViewById(R.id.clip_status);
		final ImageView clipimage = (ImageView) listItemLayout.findViewById(R.id.showImage);
		
		clipimage.setVisibility(View.VISIBLE);

		Show show = showList.get(position);
		// The row's tag carries the show ID.
		listItemLayout.setTag(show.getMyID());

		clipHeader.setText(show.gettitle());
		clipHeader.setTextColor(mContext.getResources().getColor(R.color.listitem_text_abstract));

		cliptime.setText(mContext.getResources().getString(R.string.push_show_time)+show.getdate());

		clipplace.setText(mContext.getResources().getString(R.string.push_show_place)+show.getplace());

		clipprice.setText(mContext.getResources().getString(R.string.push_show_price)+show.getprice());
		clipstatus.setText(mContext.getResources().getString(R.string.push_show_status)+show.getstatus());

		RelativeLayout listitemLeft = (RelativeLayout) listItemLayout.findViewById(R.id.list_item_left);
		LinearLayout listitemRight = (LinearLayout) listItemLayout.findViewById(R.id.list_item_right);

		listitemLeft.setBackgroundResource(R.color.listitem_header_blue);
		listitemRight.setBackgroundResource(R.color.listitem_header_blue);

		// The cache file is named by the show's image name, so two shows with the same image name
		// share one file.
		final File imageFile = new File(mContext.getExternalCacheDir(), show.getImageName());
		final String imageName = show.getImageName();
		clipimage.setTag(imageName);

		/* use the cached image file if present, otherwise download it */
		if (imageFile.exists() == false) {// file doesn't exist in local cache
			// The ImageView captured for this row may have been recycled for another position by
			// the time the download finishes, so the callback only writes if the tag still matches.
			clipimage.setImageDrawable(null);
			RetrieveImage mRetrieveImage = new RetrieveImage(mContext, new RetrieveImage.loaded() {
				@Override
				public void onloaded(Bitmap bitmap) {
					if (bitmap != null) {
						if (imageName.equals(clipimage.getTag())) {
							clipimage.setImageBitmap(bitmap);
						}
					} else {
						// A null bitmap means the download failed; the toast appears even if the
						// row has since been recycled.
						Toast.makeText(mContext, "获取图片失败，请更新重新获取！", Toast.LENGTH_SHORT).show();
					}
				}
			}, baseUrl + show.getImageName(), show.getImageName());

			mRetrieveImage.setNotWaiting(false);
			mRetrieveImage.execute();
		} else {
			// find it in local cache
			try {
				// decodeFile returns null for an unreadable file, which leaves the image blank.
				Bitmap bitmap = BitmapFactory.decodeFile(imageFile.getPath());
				clipimage.setImageBitmap(bitmap);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return listItemLayout;
	}

	/**
	 * Joins HTML paragraphs: the first "</p><p>" is removed and each later one becomes a newline,
	 * e.g. "<p>a</p><p>b</p><p>c</p>" becomes "<p>ab\nc</p>"; null or empty input gives "".
	 */
	public String ContentFilter(String origin) {
		if (origin == null || origin.length() == 0) {
			return "";
		} else {
			String firstFiltered = origin.replaceFirst("</p><p>", "");
			String secondFiltered = firstFiltered.replaceAll("</p><p>", "\n");
			return secondFiltered;
		}
	}

	/**
	 * Returns the live list, not a copy.
	 */
	public List<Show> getShowList() {
		return showList;
	}

}
