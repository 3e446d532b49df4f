/*
 * Keeps a recent-search history as a JSON array string under the "history" key of Setting's
 * preferences. recordHistory turns a search Bundle into a JSONObject and appends it, keeping only
 * the newest ten entries. getHistoryInfos renders the entries newest-first as display text, and
 * goTo uses the same newest-first index to rebuild the Bundle and start an activity. The type and
 * stype values choose which extra fields are copied each way. Exceptions are caught and dropped,
 * so failures leave a null or empty result, or an unchanged store.
 */
package com.telnovik.campus.map;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.telnovik.main.R;

import org.json.JSONArray;
import org.json.JSONObject;

public class History {
	
  protected Setting setting;
  protected Context appContext;

  public History(Context appContext){
    this.setting = new Setting(appContext);
    this.appContext = appContext;
  }

  /**
   * Returns an empty array when nothing is stored, and null when the stored string does not parse
   * as a JSON array.
   */
  public JSONArray getHistory(){
    JSONArray ja = null;
    try{
      ja = new JSONArray(setting.s.getString("history", "[]"));
    }catch(Exception e){}
    return ja;
  }

  public void recordHistory(Bundle bd){
    try {
      JSONObject jo = new JSONObject();
      jo.put("type", bd.getInt("type"));
      jo.put("stype", bd.getInt("stype"));
      jo.put("rs", bd.getString("rs"));
      switch(bd.getInt("type")) {
      case 0:
        jo.put("city", bd.getString("city"));
        switch(bd.getInt("stype")) {
        case 0:
          jo.put("number", bd.getInt("number"));
          jo.put("page", bd.getInt("page"));
          jo.put("keyword", bd.getString("keyword"));
          break;
        case 1:
          jo.put("center", bd.getString("center"));
          // centerx and centery are optional and copied only when present; goTo mirrors this with
          // has().
          if(bd.containsKey("centerx")){
            jo.put("centerx", bd.getString("centerx"));
            jo.put("centery", bd.getString("centery"));
          }
          jo.put("number", bd.getInt("number"));
          jo.put("page", bd.getInt("page"));
          jo.put("keyword", bd.getString("keyword"));
          break;
        case 2:
          jo.put("busStop", bd.getString("busStop"));
          break;
        }
        break;
      case 1:
        switch(bd.getInt("stype")) {
        case 2:
          jo.put("busName", bd.getString("busName"));
          jo.put("city", bd.getString("city"));
          break;
        // stype 1 falls through into case 0 and shares its route fields; the check below adds city
        // only for stype 0.
        case 1:
          ;
        case 0:
          if(bd.getInt("stype") == 0){
            jo.put("city", bd.getString("city"));
          }
          jo.put("start", bd.getString("start"));
          jo.put("end", bd.getString("end"));
          jo.put("x1", bd.getString("x1"));
          jo.put("y1", bd.getString("y1"));
          jo.put("x2", bd.getString("x2"));
          jo.put("y2", bd.getString("y2"));
          jo.put("routeType", bd.getInt("routeType"));
          break;
        }
        break;
      }
      String s = setting.s.getString("history", "[]");
      JSONArray hs = new JSONArray(s);
      // Entries are stored oldest-first. With 10 stored, i runs from 1 to 9, so nine entries are
      // kept and the new one makes ten again. With fewer than 10, the entry is simply appended.
      if(hs.length() > 9){
        JSONArray nhs = new JSONArray();
        for(int i = hs.length() - 9; i < hs.length(); i++){
          nhs.put(hs.getJSONObject(i));
        }
        nhs.put(jo);
        setting.e.putString("history", nhs.toString());
      }else{
        hs.put(jo);
        setting.e.putString("history", hs.toString());
      }
      // Nothing is persisted until commit runs.
      setting.e.commit();
    }catch(Exception e){}
  }

  /**
   * Returns null when the stored history cannot be read; an entry that fails to format leaves its
   * slot null.
   */
  public String[] getHistoryInfos(){
    String[] l = null;
    JSONArray ja = getHistory();
    if(ja == null){
    }else{
      l = new String[ja.length()];
      for(int i = 0; i < ja.length(); i++){
        try{
          // Reverses the order so index 0 is the newest: with 3 entries, stored entry 0 lands in
          // l[2].
          l[ja.length() - i - 1] = getHistoryInfo(ja.getJSONObject(i));
        }catch(Exception e){}
      }
    }
    return l;
  }

  public String getHistoryInfo(JSONObject jo){
    // An unknown type or stype, or a missing key, leaves the empty string, because s is assigned
    // only after the whole text has been built.
    String s = "";
    try{
      int type = jo.getInt("type");
      int stype = jo.getInt("stype");
      switch(type){
      case 0:
        switch(stype){
        case 0:
          s = appContext.getString(R.string.rs_local) + jo.getString("keyword");
          break;
        case 1:
          s = appContext.getString(R.string.rs_around_1) + jo.getString("center") + appContext.getString(R.string.rs_around_2) + jo.getString("keyword");
          break;
        case 2:
          s = appContext.getString(R.string.rs_busstop) + jo.getString("busStop");
          break;
        }
        break;
      case 1:
        switch(stype){
        case 2:
          s = appContext.getString(R.string.rs_busline) + jo.getString("busName");
          break;
        case 1:
          s = appContext.getString(R.string.rs_drive) + "\n" + appContext.getString(R.string.rs_start) + jo.getString("start") + "\n" + appContext.getString(R.string.rs_end) + jo.getString("end");
          break;
        case 0:
          s = appContext.getString(R.string.rs_bus) + "\n" + appContext.getString(R.string.rs_start) + jo.getString("start") + "\n" + appContext.getString(R.string.rs_end) + jo.getString("end");
          break;
        }
        break;
      }
    }catch(Exception e){
    }
    return s;
  }

  public void goTo(int i){
    try {
      Intent in = new Intent();
      Bundle bd = new Bundle();
      JSONArray ja = getHistory();
      // i counts from the newest entry, matching getHistoryInfos: i = 0 reads the last stored
      // entry, and an out-of-range i throws and starts nothing.
      JSONObject jo = ja.getJSONObject(ja.length() - 1 - i);
      bd.putInt("type", jo.getInt("type"));
      bd.putInt("stype", jo.getInt("stype"));
      bd.putString("rs", jo.getString("rs"));
      switch(bd.getInt("type")) {
      case 0:
        bd.putString("city", jo.getString("city"));
        switch(bd.getInt("stype")) {
        case 0:
          bd.putInt("number", jo.getInt("number"));
          bd.putInt("page", jo.getInt("page"));
          bd.putString("keyword", jo.getString("keyword"));
          break;
        case 1:
          bd.putString("center", jo.getString("center"));
          if(jo.has("centerx")){
            bd.putString("centerx", jo.getString("centerx"));
            bd.putString("centery", jo.getString("centery"));
          }
          bd.putInt("number", jo.getInt("number"));
          bd.putInt("page", jo.getInt("page"));
          bd.putString("keyword", jo.getString("keyword"));
          break;
        case 2:
          bd.putString("busStop", jo.getString("busStop"));
          break;
        }
        break;
      case 1:
        switch(bd.getInt("stype")) {
        // Falls through on purpose: stype 0 adds city, then copies the same route fields as stype
        // 1.
        case 0:
          bd.putString("city", jo.getString("city"));
        case 1:
          bd.putString("start", jo.getString("start"));
          bd.putString("end", jo.getString("end"));
          bd.putString("x1", jo.getString("x1"));
          bd.putString("y1", jo.getString("y1"));
          bd.putString("x2", jo.getString("x2"));
          bd.putString("y2", jo.getString("y2"));
          bd.putInt("routeType", jo.getInt("routeType"));
          break;
        case 2:
          bd.putString("busName", jo.getString("busName"));
          bd.putString("city", jo.getString("city"));
          break;
        }
        // Under type 1, bus routes (stype 0) and bus lines (stype 2) open the map and walking routes
        // (stype 1) DriveResult; type 0 entries leave the Intent without a target class.
        switch(bd.getInt("stype")){
        case 0:
          in.setClass(appContext, CampusNavActivity.class);
          break;
        case 1:
          in.setClass(appContext, DriveResult.class);
          break;
        case 2:
          in.setClass(appContext, CampusNavActivity.class);
          break;
        }
        break;
      }
      in.putExtras(bd);
      appContext.startActivity(in);
    }catch(Exception e){
    }
  }

  /**
   * With the key removed, getHistory falls back to "[]".
   */
  public void clear(){
    setting.e.remove("history");
    setting.e.commit();
  }

}
