package com.telnovik.iptv;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.telnovik.main.R;
import com.telnovik.xiaoli.RetrieveImage;

/**
 * One section of the IPTV screen: its channels with picture, name and play count. Tapping a
 * channel opens its play address in a video player.
 */
public class Iptv_SuperAwesomeCardFragment extends Fragment {

	private static final String ARG_POSITION = "position";
	private List<Iptv_TvListModel> datas = new ArrayList<Iptv_TvListModel>();
	private final Map<String, Bitmap> pictures = new HashMap<String, Bitmap>();
	private ChannelAdapter adapter;

	public static Iptv_SuperAwesomeCardFragment newInstance(int position) {
		Iptv_SuperAwesomeCardFragment f = new Iptv_SuperAwesomeCardFragment();
		Bundle b = new Bundle();
		b.putInt(ARG_POSITION, position);
		f.setArguments(b);
		return f;
	}

	public void setDatas(List<Iptv_TvListModel> datas) {
		this.datas = datas;
		if (adapter != null)
			adapter.notifyDataSetChanged();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		List<Iptv_TvListModel> section = ((Iptv_MainActivity) getActivity()).getData(getArguments().getInt(ARG_POSITION));
		if (section != null)
			datas = section;
		ListView list = (ListView) inflater.inflate(R.layout.iptv_card, container, false);
		adapter = new ChannelAdapter();
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent play = new Intent(Intent.ACTION_VIEW);
				play.setDataAndType(Uri.parse(datas.get(position).tvPlayUrl), "video/*");
				startActivity(play);
			}
		});
		return list;
	}

	class ChannelAdapter extends BaseAdapter {
		public int getCount() {
			return datas.size();
		}

		public Object getItem(int position) {
			return datas.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null)
				convertView = LayoutInflater.from(getActivity()).inflate(R.layout.iptv_channel_item, parent, false);
			final Iptv_TvListModel model = datas.get(position);
			((TextView) convertView.findViewById(R.id.iptv_channel_name)).setText(model.tvName);
			((TextView) convertView.findViewById(R.id.iptv_channel_count)).setText(
					getString(R.string.iptv_play_count, model.playCount));
			ImageView picture = (ImageView) convertView.findViewById(R.id.iptv_channel_img);
			picture.setImageBitmap(pictures.get(model.tvPicUrl));
			if (!pictures.containsKey(model.tvPicUrl)) {
				pictures.put(model.tvPicUrl, null);
				RetrieveImage load = new RetrieveImage(getActivity(), new RetrieveImage.loaded() {
					@Override
					public void onloaded(Bitmap bitmap) {
						pictures.put(model.tvPicUrl, bitmap);
						notifyDataSetChanged();
					}
				}, model.tvPicUrl, "iptv_" + model.cid + ".png");
				load.setNotWaiting(false);
				load.execute();
			}
			return convertView;
		}
	}
}
