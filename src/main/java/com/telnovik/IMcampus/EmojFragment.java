/*
 * Shows one page of emoji icons in a seven-column grid and writes the tapped icon into the chat
 * input box as an image span laid over its code text. newInstance stores the page number in the
 * fragment arguments and hands over the input box. onCreateView builds the grid with Myadapter,
 * whose getView finds each icon's drawable by name through reflection and records its resource id
 * in imageIds. The click listener reads imageIds back, so it relies on getView having run for the
 * tapped position; the last cell sends a delete key instead.
 */
package com.telnovik.IMcampus;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;

import com.telnovik.main.R;

import java.lang.reflect.Field;

public class EmojFragment extends Fragment {

	private MyGridView gridView;
	private EditText inputEditText;
	int currentpage;
	private ViewGroup rootView; 
	
	/**
	 * 20 icons per page; the grid holds one extra cell, position 20, for delete.
	 */
	private int pageIconNum = 20;
	/**
	 * Length of a code such as emf025 (three letters plus three digits), used as the span's end.
	 */
	int emojlength = 6;
	private int[] imageIds = new int[pageIconNum];	

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
	    currentpage = getArguments().getInt("page");
		Log.v(getActivity().toString(), "currentpage " + currentpage);
		rootView = (ViewGroup) inflater.inflate(R.layout.imcampus_expression_fragment, container, false);
		gridView = (MyGridView) rootView.findViewById(R.id.gridview);
		
		Myadapter saImageItems = new Myadapter(getActivity(),currentpage);
		gridView.setAdapter(saImageItems);	
		gridView.setNumColumns(7);
		gridView.setOnItemClickListener(
			new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				
				// The input box is not kept in the arguments, so when the field is null it is
				// found by id in the hosting activity.
				if (inputEditText == null) {
					inputEditText = (EditText) getActivity().findViewById(R.id.campus_im_msgedit);
				}
				KeyEvent keyEventDown = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL);
				// The delete cell passes a delete key press to the editor instead of inserting a
				// span.
				if (arg2 == 20) {
					inputEditText.onKeyDown(KeyEvent.KEYCODE_DEL, keyEventDown);				
								}
				else{
					Bitmap bitmap = BitmapFactory.decodeResource(getResources(), imageIds[arg2]);						
					ImageSpan imageSpan = new ImageSpan(getActivity(), bitmap);
					// Code from page and cell: page 1, cell 5 gives 25, padded to emf025.
					int num = currentpage*20 + arg2;
					String str;
					if(num< 10) str = "emf00"+num;
					else if(num< 100) str = "emf0"+num;
					else str = "emf"+num;
					SpannableString spannableString = new SpannableString(str);
					spannableString.setSpan(imageSpan, 0, emojlength,Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					inputEditText.append(spannableString);
				}
				
			}
		});	
		return rootView;
	}
	
	public void setInputEdit(EditText inputText){
		inputEditText = inputText;
	}
	
	public static final EmojFragment newInstance(int currentPage, EditText inputText){
		EmojFragment mainFragment = new EmojFragment();
		
		mainFragment.setInputEdit(inputText);
		Bundle bundle = new Bundle(); 
		
		bundle.putInt("page", currentPage);		
		mainFragment.setArguments(bundle);
		
		
		return mainFragment;
	}
	
	private class Myadapter extends BaseAdapter{

		
		Context ctx;
		int page;
		
		public Myadapter(Context context,int page) {
			this.ctx = context;
			this.page = page;
		}
	
		@Override
		public boolean areAllItemsEnabled() {
			return false;
		}

		@Override
		public boolean isEnabled(int position) {
			return true;
		}
		
		@Override
		public int getCount() {
			return pageIconNum+1;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int arg0) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
	        // A fresh view is inflated on every call, so convertView is never reused.
	        View view = getActivity().getLayoutInflater().inflate(R.layout.imcampus_expression_icon, null);
	        ImageView img = (ImageView) view.findViewById(R.id.expression);
	        String filedName;
	        try {
	        	if(position == 20){
	        		img.setBackgroundResource(R.drawable.imcampus_expression_delete);		        			
	        		}
	        		else{
	        		// Page 0, cell 7 gives 7 and emf007; page 2, cell 3 gives 43 and emf043.
	        		int num = page*pageIconNum+position;
		            if(num< 10) filedName = "emf00"+num;
		            else filedName = "emf0"+num;
		            // Reads the static int field of that name from R.drawable; a missing name
		            // throws NoSuchFieldException, which is printed and leaves the cell without an
		            // icon.
		            Field field = R.drawable.class.getDeclaredField(filedName);			             
		            int resourceId = Integer.parseInt(field.get(null).toString());
		            imageIds[position] = resourceId;
		            img.setBackgroundResource(resourceId);	       
		        }
	        }
	        catch (NumberFormatException e) {
	            e.printStackTrace();
	        }
	        catch (SecurityException e) {
	            e.printStackTrace();
	        }
	        catch (IllegalArgumentException e) {
	            e.printStackTrace();
	        }
	        catch (NoSuchFieldException e) {
	            e.printStackTrace();
	        }
	        catch (IllegalAccessException e) {
	            e.printStackTrace();
	        }
	        return view;
		}

	}
}
