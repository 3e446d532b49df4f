/*
 * Home tab with four site buttons; each press calls the hosting activity's onSiteClicked with a
 * site id from 0 to 3 and no WebView or tag. The inflated view is kept in a field and returned
 * again whenever the fragment's view is recreated.
 */
package com.telnovik.sso;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.actionbarsherlock.app.SherlockFragment;
import com.telnovik.main.R;
import com.telnovik.sso.webpagetemplate.WebViewWithParam;

public class SSOHomeSitesFragment extends SherlockFragment
{
	private View mFragmentView = null;
	private onSiteClickedListener mSiteClickedListener;
	@Override
	public void onAttach(Activity activity) 
	{
		super.onAttach(activity);

		// The activity must implement onSiteClickedListener; if the cast fails, it is rethrown
		// with a clearer message.
		try 
		{
			mSiteClickedListener = (onSiteClickedListener) activity;
		} 
		catch (ClassCastException e) 
		{
			throw new ClassCastException(activity.toString() + " must implement onSiteClickedListener");
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{	
		//Reuse the view inflated earlier, detached from its previous parent
		if (container == null) 
		{	     
	        // With no container the view would not be shown, so none is created.
	        return null;
	    }
		
		// A view can have only one parent, and adding one that still has a parent throws, so the
		// cached view is removed from its old container first.
		if (mFragmentView != null)
		{
			ViewGroup parent = (ViewGroup) mFragmentView.getParent();
			if (parent != null)
				parent.removeView(mFragmentView);
		}
		else
		{
			mFragmentView = inflater.inflate(R.layout.sso_home_sites_layout, container, false);
		
			// Ids 0 to 3 follow the button order mportal, info, learn, lib; for id 3 the hosting
			// activities fetch cookies before opening the tab.
			Button sso_mportal_btn = (Button) mFragmentView.findViewById(R.id.webview_mportal);
			sso_mportal_btn.setOnClickListener(new View.OnClickListener()		
			{
			
				public void onClick(View v) 
				{
					mSiteClickedListener.onSiteClicked(0, null, null);		
				}
			});
	    
			Button sso_info_btn = (Button) mFragmentView.findViewById(R.id.webview_info);
			sso_info_btn.setOnClickListener(new View.OnClickListener()		
			{
	    	
				public void onClick(View v)
				{	
					mSiteClickedListener.onSiteClicked(1, null, null);
				}			
			});
	    
			Button sso_learn_btn = (Button) mFragmentView.findViewById(R.id.webview_learn);
			sso_learn_btn.setOnClickListener(new View.OnClickListener()		
			{
	    	
				public void onClick(View v)
				{	
					mSiteClickedListener.onSiteClicked(2, null, null);
				}			
			});
		
			Button sso_lib_btn = (Button) mFragmentView.findViewById(R.id.webview_lib);
			sso_lib_btn.setOnClickListener(new View.OnClickListener()		
			{
	    	
				public void onClick(View v)
				{
					mSiteClickedListener.onSiteClicked(3, null, null);
				}			
			});
		}
	    
	    
	    
	    return mFragmentView;
	}
	
	/**
	 * Implemented by the hosting activities; SSOActionBarTabActivity also calls it itself with
	 * siteId -1 for windows that a page opens.
	 */
	public interface onSiteClickedListener 
	{
	    //webView and tabTag are only given for windows opened by a page; null otherwise
	    public void onSiteClicked(int siteId, WebViewWithParam webView, String tabTag);
	}
}
