/*
 * Builds a search or route query URL from a Bundle and fetches it on a thread of its own,
 * reporting the outcome to a Handler. The caller either passes the URL to the constructor or calls
 * seturl, then starts the thread; run needs both url and mh set. run performs one HTTP GET through
 * the client from Common.getHttpClient. On success it sends NET_SUCCESS with the response body
 * under the key "rs". On any other status or any exception it sends NET_ERROR with no data.
 */
package com.telnovik.campus.map;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.telnovik.campus.common.Common;

import java.net.URLEncoder;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;

public class UrlGet extends Thread{
	/**
	 * run only ever sends NET_SUCCESS or NET_ERROR as the Message.what value.
	 */
	public static final int NET_SUCCESS = 100101;
	public static final int NET_ERROR = 100100;
	public static final int RC_PARSEEXCEPTION = 104001;
	public static final int RC_SUCCESS = 104000;
	public static final int RC_CONTAINERROR = 104002;
	public static final int RC_NETERROR = 104003;
	
	public Handler mh;
	
	public String url;
	
	public UrlGet(Context mContext){}
	
	public UrlGet(Context mContext,Handler hand,String url)
	{
		this.url = url;
		this.mh = hand;
	}
	
	/**
	 * 用于生成URL
	 * @param params
	 */
	public void seturl(Bundle params)
	{
		// Bundle.getInt returns 0 for a missing key, so a Bundle with neither key builds a local
		// search. type 0 selects the searches and type 1 the route and bus line queries; a type
		// and stype pair that matches no case leaves url unchanged.
		final int type = params.getInt("type");
		final int stype = params.getInt("stype");
		String urlbase = Common.urlsearch;
		try
		{
			switch(type)
			{
			case 0:
				switch(stype)
				{
				// Here number defaults to 8 and page to 1, while the around search below falls
				// back to 0 for both when the keys are missing.
				case 0:
					//localSearch
					url = urlbase + 
							"localsearch?city="+URLEncoder.encode(params.getString("city"),"UTF-8")+
							"&number="+params.getInt("number",8)+
							"&page="+params.getInt("page",1)+
							"&keyword="+URLEncoder.encode(params.getString("keyword"),"UTF-8");
					break;
				case 1:
					//aroundSearch
					String centerstr;
					// Coordinates take precedence over a named center and are appended without
					// encoding; centerx "116.3" and centery "39.9" give "&x=116.3&y=39.9".
					// Otherwise the center name is URL-encoded.
					if(params.containsKey("centerx"))//direct center by Latitude and Longitude
						centerstr = "&x="+params.getString("centerx")+"&y="+params.getString("centery");
					else
						centerstr = "&center="+URLEncoder.encode(params.getString("center"),"UTF-8");
					url = urlbase + 
							"aroundsearch?city="+URLEncoder.encode(params.getString("city"),"UTF-8")+
							"&number="+params.getInt("number")+
							"&page="+params.getInt("page")+
							"&keyword="+URLEncoder.encode(params.getString("keyword"),"UTF-8")+
							centerstr;
					break;
				case 2:
					//busStopSearch
					url = urlbase + 
							"busstopsearch?city="+URLEncoder.encode(params.getString("city"),"UTF-8")+
							"&busStop="+URLEncoder.encode(params.getString("busStop"),"UTF-8");
					break;
				}
				break;
			case 1:
				// A suffix shared by the bus and drive queries, with unencoded coordinates and
				// routeType defaulting to 0; the drive query adds no city parameter.
				final String urlround = "&x1="+params.getString("x1")+
				"&y1="+params.getString("y1")+
				"&y2="+params.getString("y2")+
				"&x2="+params.getString("x2")+
				"&routeType="+params.getInt("routeType",0);
				switch(stype)
				{
				case 0:
					//bus
					url = urlbase + 
							"bussearch?s=3"+		
							"&city="+URLEncoder.encode(params.getString("city"),"UTF-8")+
							urlround;
					break;
				case 1:
					//drive
					url = urlbase + 
							"routesearch?s=3"+		
							urlround;
					break;
				case 2:
					//bus line search
					url = urlbase + 
							"buslinesearch?s=3"+
							"&city="+URLEncoder.encode(params.getString("city"),"UTF-8")+
							"&busName="+URLEncoder.encode(params.getString("busName"),"UTF-8");
					break;
				}
				break;
			}
		}
		catch (Exception e)
		{
			// on failure the previous url is kept
		}
	}
	
	@Override
	public void run()
	{
		HttpGet sh = new HttpGet(url);
		try{
			HttpResponse hr = Common.getHttpClient().execute(sh);
			// A non-200 status is thrown so that it goes through the same NET_ERROR path as
			// connection and read failures.
			if(hr.getStatusLine().getStatusCode() == 200)
			{
				// The whole entity is read into one string before the message is sent, so the
				// Handler receives the complete body.
				String rs = EntityUtils.toString(hr.getEntity());
				Message msg = new Message();
				msg.what = NET_SUCCESS;
				Bundle data = new Bundle();
				data.putString("rs", rs);
				msg.setData(data);
				mh.sendMessage(msg);
			}
			else
			{
				throw new Exception();
			}
		}
		catch(Exception e)
		{
			Message msg = new Message();
			msg.what = NET_ERROR;
			mh.sendMessage(msg);
			e.printStackTrace();
		}
	}
}
