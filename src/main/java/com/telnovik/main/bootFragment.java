/*
 * Shows one page of the boot introduction, chosen by the pageNum argument. Pages 0, 1 and 2 each
 * display their own drawable, and tapping the image on page 2 saves a setting-hint flag, closes
 * the host activity and opens MainActivity. Pages are created through newInstance, because
 * onCreateView reads pageNum from the arguments bundle that newInstance sets.
 */
package com.telnovik.main;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;

public class bootFragment extends Fragment{

	private ViewGroup rootView;
	private static int statusHeight = 0;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		int pageNum = getArguments().getInt("pageNum");
		rootView = (ViewGroup) inflater.inflate(
				R.layout.main_boot_fragment, container, false);
		
		ImageView boot_pic = (ImageView) rootView.findViewById(R.id.boot_pic);
		// Any other page number leaves the image view without a picture.
		switch(pageNum){
		case 0:
			Bitmap imageBitmap = readBitMap(getActivity(), R.drawable.boot_pic_n);
			boot_pic.setImageBitmap(imageBitmap);
			break;
		case 1:
			imageBitmap = readBitMap(getActivity(), R.drawable.boot_n_pic1);
			boot_pic.setImageBitmap(imageBitmap);
			break;
		case 2:
			imageBitmap = readBitMap(getActivity(), R.drawable.boot_n_pic2);
			boot_pic.setImageBitmap(imageBitmap);
			boot_pic.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					Intent intent = new Intent(getActivity(), MainActivity.class);
					intent.putExtra("open_from", "after_feature_intro");
					// The flag is committed before the activity finishes; MainActivity receives
					// open_from set to after_feature_intro.
					set_setting_hint(true);
					getActivity().finish();
					startActivity(intent);
				}
			});
			
			break;
		}
		return rootView;
	}
	
	public static final bootFragment newInstance(int pageNum, int statusHeight) {
		bootFragment mainFragment = new bootFragment();
		Bundle bundle = new Bundle();
		bundle.putInt("pageNum", pageNum);
		mainFragment.setArguments(bundle);
		return mainFragment;
	}
	
	@Override
	public void onResume(){
        super.onResume();
    }
	
	/**
	 * Decodes as RGB_565, 2 bytes per pixel instead of 4 for ARGB_8888, which halves the bitmap's
	 * memory; the stream is closed in finally even if decoding throws.
	 */
	public Bitmap readBitMap(Context context, int resId){
        BitmapFactory.Options opt = new BitmapFactory.Options();
        
        opt.inPreferredConfig = Bitmap.Config.RGB_565;   
        opt.inPurgeable = true;
        opt.inInputShareable = true;
         //获取资源图片
        InputStream is = context.getResources().openRawResource(resId);
        try {
            return BitmapFactory.decodeStream(is,null,opt);
        } finally {
            try {
                is.close();
            } catch (IOException e) {
            }
        }
	}
	
	private void set_setting_hint(boolean setting_hint){
		// Written to the "BootActivity" preference file under show_setting_hint.
		SharedPreferences mSharedPreferences=getActivity().getSharedPreferences("BootActivity", Context.MODE_PRIVATE); 
		mSharedPreferences.edit().putBoolean("show_setting_hint", (setting_hint)).commit();
	}
}
