/*
 * Entry screen that either shows a three-page intro pager or jumps straight to MainActivity.
 * onCreate logs the Android ID and telephony device ID and counts today's launch in the usage_stat
 * preferences on a worker thread. It skips the intro when the memory class is below 32 or the
 * FirstStart preference holds any value. Otherwise it applies a theme chosen by the Samsung check,
 * inflates boot_layout and fills the pager with bootFragment pages. Bitmaps decoded by readBitMap
 * are cached by resource id and recycled in onDestroy.
 */
package com.telnovik.main;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.telephony.TelephonyManager;
import android.text.format.Time;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.telnovik.configuration.DeviceDetection;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

@SuppressLint("NewApi")
public class BootActivity extends SherlockFragmentActivity implements
        ViewPager.OnPageChangeListener{

    private static final String TAG = "BootActivity";
    /**
     * Decoded bitmaps keyed by drawable resource id; filled by readBitMap and emptied by
     * recycleBitmaps.
     */
    private WeakHashMap<Integer,WeakReference<Bitmap>> bitmapCache;
    /** Called when the activity is first created. */

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Stored in the static field before setTheme reads it further down in this method.
        DeviceDetection.IS_DEVICE_SAMSUNG = DeviceDetection.isDeviceSamsung();
        Log.d(TAG, "IS_DEVICE_SAMSUNG: " + DeviceDetection.IS_DEVICE_SAMSUNG);
        String android_id = Settings.Secure.getString(getContentResolver(),
                Settings.Secure.ANDROID_ID);
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        String device_id = telephonyManager.getDeviceId();
        Log.v(TAG, "android id" + android_id + " device id " + device_id);

        bitmapCache = new WeakHashMap<Integer,WeakReference<Bitmap>>();
        // Counting runs on its own thread so the preference reads and the synchronous commit do
        // not delay onCreate.
        new Thread() {
            @Override
            public void run() {
                SharedPreferences usageStatSp = getSharedPreferences(
                        "usage_stat",
                        Context.MODE_PRIVATE);
                // get current day
                String today = usageStatSp.getString("today", "");
                boolean needWriteToday = false;
                Time t=new Time(); // or Time t=new Time("GMT+8"); 加上Time Zone资料。
                t.setToNow(); // 取得系统时间。
                String real_today = t.format3339(true);  // Y, m, d
                // format3339(true) yields a date only, so the check fires once per calendar day. A
                // first launch on day D stores today=D and day_index=D|, and a first launch on day
                // E then makes day_index D|E|.
                if(today.equals("") || today.compareTo(real_today) != 0){
                    today = real_today;
                    needWriteToday = true;
                }
                SharedPreferences.Editor sharedPrefEditor = usageStatSp.edit();
                String main = today + ".main";
                // The counter key is the date plus ".main"; reading it with default 0 makes the
                // first launch of a day store 1 and the second store 2.
                sharedPrefEditor.putLong(main, usageStatSp.getLong(main, 0) + 1);
                if(needWriteToday){
                    sharedPrefEditor.putString("today", today);
                    sharedPrefEditor.putString("day_index",
                            usageStatSp.getString("day_index", "")
                                    + today + "|");
                }
                sharedPrefEditor.commit();
            }
        }.start();
        
        ActivityManager am = (ActivityManager)getSystemService(ACTIVITY_SERVICE);
        // getMemoryClass gives the per-app heap limit in megabytes; below 32 the image-heavy intro
        // is skipped.
        int memoryClass = am.getMemoryClass();
        Log.v(TAG, "memory class" + memoryClass );
        // finish() does not return, so each branch below calls super.onCreate and returns itself.
        if( memoryClass < 32 ){
            // don't have enough memory, 
            // go straight to MainActivity
            finish();
            // On both early exits no theme is set and no layout is inflated, since the activity is
            // finishing.
            Intent intent = new Intent(this, MainActivity.class);
            startActivity(intent);
            super.onCreate(savedInstanceState);
            return;
        }
        // The preference file is named after this class's simple name, so renaming the class would
        // read a different file and show the intro again. Any non-empty FirstStart value skips the
        // intro.
        SharedPreferences bootActivitySp = getSharedPreferences(this.getClass().getSimpleName(), Context.MODE_PRIVATE);
        String firstStart = bootActivitySp.getString("FirstStart", "");
        if( !firstStart.equals("")){
            finish();
            Intent intent = new Intent(this, MainActivity.class);
            startActivity(intent);
            super.onCreate(savedInstanceState);
            return;
        }
        
        // setTheme has to come before super.onCreate and setContentView so the theme applies to
        // the inflated layout.
        if(DeviceDetection.IS_DEVICE_SAMSUNG) {
            this.setTheme(R.style.GreenThemeSamsungNoActionBar);
        }
        else {
            this.setTheme(R.style.GreenThemeNoActionBar);
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.boot_layout);

        PagerAdapter mainPagerAdapter = new MainPagerAdapter(getSupportFragmentManager());
        ViewPager pager = (ViewPager)findViewById(R.id.boot_viewpager);
        pager.setAdapter(mainPagerAdapter);
        pager.setOnPageChangeListener(this);
    }

    /**
     * Required by OnPageChangeListener; page changes need no handling here.
     */
    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
    }

    /**
     * Supplies three pages, each a new bootFragment built from its position and 0;
     * FragmentStatePagerAdapter destroys off-screen fragments and keeps only their saved state.
     */
    private class MainPagerAdapter extends FragmentStatePagerAdapter {
        public MainPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return bootFragment.newInstance(position, 0);
        }

        @Override
        public int getCount() {
            return 3;
        }

    }

    /**
     * View-based adapter that builds an ImageView per page directly, without fragments, decoding
     * its image through readBitMap.
     */
    private class ContentPagerAdapter extends PagerAdapter{
        private Activity activity;

        public ContentPagerAdapter(Activity activity){
            this.activity = activity;
        }

        @Override
        public void destroyItem(View container, int position, Object o) {
            Log.d("DESTROY","destroying view at position " + position);
            ((ViewPager) container).removeView( (View) o);
        }

        @Override
        public void finishUpdate(View arg0) {}

        @Override
        public int getCount() {
            return 3;
        }
        
        @Override
        public Object instantiateItem(View container, int position){

            ImageView imageView = new ImageView(activity);
            ViewPager.LayoutParams params=new ViewPager.LayoutParams();
            DisplayMetrics dm = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(dm);
            params.height = dm.heightPixels;
            // Width is 0.625 of the screen height, a 5:8 ratio; on a screen 1280 pixels tall each
            // page is 800 by 1280.
            params.width = (int)((double)dm.heightPixels * 0.625);
            params.gravity = Gravity.CENTER;
            imageView.setLayoutParams(params);
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            // Each position pairs a drawable with its own background colour, which fills the space
            // FIT_CENTER leaves around the scaled image.
            switch(position){
                case 0:
                    Bitmap imageBitmap = readBitMap(getApplicationContext(), R.drawable.boot_pic1);
                    imageView.setImageBitmap(imageBitmap);
                    imageView.setBackgroundColor(Color.parseColor("#d1464b"));
                    break;
                case 1:
                    Bitmap imageBitmap2 = readBitMap(getApplicationContext(), R.drawable.boot_pic2);
                    imageView.setImageBitmap(imageBitmap2);

                    imageView.setBackgroundColor(Color.parseColor("#a4dc51"));
                    break;
                case 2:
                    Bitmap imageBitmap3 = readBitMap(getApplicationContext(), R.drawable.boot_pic3);
                    imageView.setImageBitmap(imageBitmap3);
                    imageView.setBackgroundColor(Color.parseColor("#fbe756"));
                    break;
                case 3:
                    Bitmap imageBitmap4 = readBitMap(getApplicationContext(), R.drawable.boot_pic4);
                    imageView.setImageBitmap(imageBitmap4);
                    imageView.setBackgroundColor(Color.parseColor("#4adcf2"));
                    break;
                case 4:
                    Bitmap imageBitmap5 = readBitMap(getApplicationContext(), R.drawable.boot_pic5);
                    imageView.setImageBitmap(imageBitmap5);
                    imageView.setBackgroundColor(Color.parseColor("#fffffd"));
                    imageView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent intent = new Intent(activity, MainActivity.class);
                            activity.finish();
                            startActivity(intent);
                        }
                    });
                    break;
            }

            ((ViewPager)container).addView(imageView);
            return imageView;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Identity comparison works because instantiateItem returns the page's view itself as
            // its key.
            return view == ((ImageView) object);
        }

        @Override
        public void restoreState(Parcelable arg0, ClassLoader arg1) {}

        @Override
        public Parcelable saveState() {
            // Nothing is saved, so restoreState has nothing to restore.
            return null;
        }

        @Override
        public void startUpdate(View arg0) {}

    }

    /**
     * RGB_565 stores two bytes per pixel instead of four, so an 800x1280 image takes about 2 MB
     * rather than 4 MB. inPurgeable and inInputShareable let the system free the pixel data and
     * decode it again from the input when needed.
     */
    public Bitmap readBitMap(Context context, int resId){
        BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inPreferredConfig = Config.RGB_565;
        opt.inPurgeable = true;
        opt.inInputShareable = true;
        // Obtain a resource image
        InputStream is = context.getResources().openRawResource(resId);

        try {
            // A resource is decoded only on its first request and later calls reuse the entry, but
            // the stream is opened and closed on every call.
            if(!bitmapCache.containsKey(resId)){
                bitmapCache.put( resId, new WeakReference<Bitmap>(BitmapFactory.decodeStream(is, null, opt)));
            }
        } finally {
            try {
                // Closing in finally releases the stream even when decoding throws.
                is.close();
            } catch (IOException e) {
                Log.w(TAG, "close failed", e);
            }
        }

        // Returns what the WeakReference still holds, which is null once the collector has
        // reclaimed the bitmap.
        return bitmapCache.get(resId).get();
    }

    /**
     * Recycles each cached bitmap to free its pixel memory at once, then empties the cache; a
     * recycled bitmap cannot be drawn again.
     */
    public void recycleBitmaps() {
        Set<Map.Entry<Integer, WeakReference<Bitmap>>> bitmaps = bitmapCache.entrySet();
        Iterator<Map.Entry<Integer, WeakReference<Bitmap>>> itr = bitmaps.iterator();
        while (itr.hasNext()){
            Map.Entry<Integer, WeakReference<Bitmap>> e = itr.next();
            Bitmap bitmap = e.getValue().get();
            bitmap.recycle();
        }
        bitmapCache.clear();
    }

    @Override
    protected void onDestroy() {
        // Bitmaps are recycled before super.onDestroy, as the activity and its pager are torn
        // down.
        recycleBitmaps();
        super.onDestroy();
    }


}
