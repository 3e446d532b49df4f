/*
 * Reports the device position to the server while started. start creates an NGNLocation with a
 * 60-second interval whose listener feeds doPost, and stop releases it. doPost throttles and
 * deduplicates fixes, converts coordinates with GPSFix, and sends a type 103003 request through
 * SearchHandler with its dialog hidden. On a reply whose rsCode is not 104000, it clears the
 * throttle and resends the last fix. On success, it passes any "nexttime" object to
 * Common.notifyNext.
 */
package com.telnovik.campus;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

import com.telnovik.campus.common.Common;
import com.telnovik.campus.common.GPSFix;
import com.telnovik.campus.common.NGNLocation;
import com.telnovik.campus.common.ResultProcessor;
import com.telnovik.campus.common.SearchHandler;
import com.telnovik.campus.common.UrlGet;

import java.util.Date;

import org.json.JSONObject;

public class PostPos {
  private NGNLocation location;
  private boolean isstarted;
  private Context ct;
  private long lastposttime;

  public PostPos(Context ct) {
    this.ct = ct;
    isstarted = false;
    lastposttime = 0;
  }

  public void start() {
    // Calling start while running restarts: stop clears isstarted, so the recursive call takes the
    // else branch.
    if (isstarted) {
      stop();
      start();
    } else {
      isstarted = true;
      location = new NGNLocation(ct, 60000, 0, locationListener);
      Location l = location.lastpos;
      // The cached fix is posted at once if it is newer than one hour (3,600,000 ms) or if lastsrc
      // is not 1.
      if (l != null && (l.getTime() > new Date().getTime() - 3600000 || location.lastsrc != 1)) {
        doPost(l);
      }
    }
  }

  public void stop() {
    if (isstarted) {
      if (location != null)
        location.release();
      location = null;
      isstarted = false;
    }
  }

  private void doPost(Location l) {
    if (isstarted) {
      long ctime = new Date().getTime();
      // Skips when fewer than 60 s have passed since the last post, when the fix is null, or when
      // the fix is near lastpos by isNear(…, 10.0) and their times differ by under 30 minutes.
      // Example: after a post at t=0, a fix arriving at t=45 s is dropped.
      if (ctime - lastposttime < 60000 || l == null || (lastpos != null && l != null && NGNLocation.isNear(lastpos, l, 10.0) && Math.abs(lastpos.getTime() - l.getTime()) < 1800000))
        return;
      lastpos = l;
      Bundle bd = new Bundle();
      bd.putInt("type", 103003);
      bd.putDouble("x", GPSFix.getLng(l.getLongitude(), l.getLatitude()));
      bd.putDouble("y", GPSFix.getLat(l.getLongitude(), l.getLatitude()));
      bd.putString("ftime", Common.formatDate(new Date(l.getTime())));
      SearchHandler sh = new SearchHandler(Common.ct, new ResultProcessor() {

        @Override
        public void processResult(Bundle bd) {
          if (bd != null)
            if (bd.getInt("rsCode") == UrlGet.RC_SUCCESS) {
              JSONObject res;
              try {
                String rs = bd.getString("rsData");
                res = new JSONObject(rs);
                if (res.has("error"))
                  throw new Exception();
                if (res.has("nexttime"))
                  Common.notifyNext(res.getJSONObject("nexttime"));
              } catch (Exception e) {
              }
            } else {
              // Clearing lastposttime and lastpos lets the resend pass both checks above. This
              // repeats on every failed reply while started.
              lastposttime=0;
              Location l = lastpos;
              lastpos = null;
              doPost(l);
            }
        }
      });
      sh.hideDialog = true;
      sh.search(bd);
      // The throttle clock is stamped with the time taken before the request was sent.
      lastposttime = ctime;
    }
  }

  protected void processResult(JSONObject res) {
  }

  private Location lastpos;

  /**
   * Only onLocationChanged acts; each new fix goes to doPost, which ignores it once stopped.
   */
  private LocationListener locationListener = new LocationListener() {

    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    public void onProviderEnabled(String provider) {
    }

    public void onProviderDisabled(String provider) {
    }

    public void onLocationChanged(Location location) {
      doPost(location);
    }
  };

}
