/*
 * Builds the home screen: three image buttons that each open another activity, and a two-page
 * ViewPager with a row of page-indicator dots beneath it. onCreateView inflates the layout, wires
 * the buttons, and attaches a MainPagerAdapter whose getItem creates one MainFragment per page. It
 * then sets up the dots. The points array and currentPosition are shared between that setup and
 * the page-change listener: setup marks dot 0 selected and hides dots beyond the adapter's count,
 * and the listener moves the selected image when the page changes. getItem also writes the screen
 * width into the static IconSize before each page is created.
 */
package com.telnovik.main;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.telnovik.classroom.TopBuildingListActivity;
import com.telnovik.sso.SSOActionBarTabActivity;
import com.telnovik.wifiauth.WifiAuthFragmentActivity;

public class MainHomeFragment extends Fragment {

    /**
     * Screen width in pixels, written by MainPagerAdapter.getItem each time a page is created and
     * passed on to MainFragment.newInstance; it holds 0 until the first page is built.
     */
    public static int IconSize = 0;

    /**
     * Indicator dots, one per possible page; the array index matches the ViewPager position.
     */
    private ImageView[] points;

    /**
     * Index of the dot currently drawn as selected; onPageSelected reads it to know which dot to
     * reset.
     */
    private int currentPosition;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        LayoutInflater mInflater = LayoutInflater.from(getActivity());
        View v = mInflater.inflate(R.layout.main_home, container, false);

        //初始化三个功能按钮的监听逻辑
        ImageButton imagebutton1 = (ImageButton) v.findViewById(R.id.main_btn1);
        ImageButton imagebutton2 = (ImageButton) v.findViewById(R.id.main_btn2);
        ImageButton imagebutton3 = (ImageButton) v.findViewById(R.id.main_btn3);

        imagebutton1.setImageResource(R.drawable.icon_classroom_n);
        imagebutton2.setImageResource(R.drawable.icon_wifi_n);
        imagebutton3.setImageResource(R.drawable.icon_learn_n);

        imagebutton1.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MainHomeFragment.this.getActivity(),
                        TopBuildingListActivity.class);
                startActivity(intent);
            }
        });

        imagebutton2.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MainHomeFragment.this.getActivity(),
                        WifiAuthFragmentActivity.class);
                startActivity(intent);
            }
        });

        imagebutton3.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                //统计代码
                UsageStatThread.setUsageStat(MainHomeFragment.this.getActivity(), "T_0_6_0", "1", "");
                //结束统计代码
                Intent intentLearn = new Intent(getActivity(),
                        SSOActionBarTabActivity.class);
                // The four extras configure the opened SSOActionBarTabActivity: a site id, a
                // credential-fetch flag, and the action bar's icon and title taken from resources.
                intentLearn.putExtra("site_id", 2);
                intentLearn.putExtra("actionbar_icon_id", R.drawable.icon_learn_small);
                intentLearn.putExtra("fetch_credential", true);
                intentLearn.putExtra("actionbar_title", getResources().getString(R.string.learn));
                startActivity(intentLearn);
            }
        });


        //初始化ViewPager控件,做分页效果
        PagerAdapter mainPagerAdapter = new MainPagerAdapter(getChildFragmentManager(), 2);
        ViewPager pager = (ViewPager) v.findViewById(R.id.viewPager);


        // The adapter was built with a fixed count of 2, so the pager shows two pages and the
        // third dot is hidden further down.
        pager.setAdapter(mainPagerAdapter);
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                System.out.println("switch");
                // The range check keeps the index inside the three-element points array, and with
                // two pages only 0 and 1 arrive. For example, swiping from page 0 to page 1 sets
                // dot 0 to unselected, dot 1 to selected and currentPosition to 1, while
                // reselecting the current page changes nothing.
                if (position >= 0 && position <= 2) {
                    if (position != currentPosition) {
                        points[currentPosition].setImageDrawable(getResources().getDrawable(R.drawable.page_unselected));
                        points[position].setImageDrawable(getResources().getDrawable(R.drawable.page_selected));
                        currentPosition = position;
                    }
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });


        // The count is read back from the adapter, so the dot visibility below follows whatever
        // count the adapter was built with.
        int pageNum = mainPagerAdapter.getCount();



        // All three dot ids must exist in main_home, or the setImageDrawable calls below throw a
        // NullPointerException.
        points = new ImageView[3];
        points[0] = (ImageView) v.findViewById(R.id.mainpage1);
        points[1] = (ImageView) v.findViewById(R.id.mainpage2);
        points[2] = (ImageView) v.findViewById(R.id.mainpage3);


        points[0].setImageDrawable(getResources().getDrawable(
                R.drawable.page_unselected));
        points[1].setImageDrawable(getResources().getDrawable(
                R.drawable.page_unselected));
        points[2].setImageDrawable(getResources().getDrawable(
                R.drawable.page_unselected));
        // Reset to 0 because the pager starts on its first page, and the listener depends on this
        // matching the visible page.
        currentPosition = 0;

        points[currentPosition].setImageDrawable(getResources().getDrawable(
                R.drawable.page_selected));

        // Hides the dots past the page count. With 1 page only dot 0 stays, and with 2 pages (the
        // value used here) dots 0 and 1 stay. Any other count leaves all three visible.
        if (pageNum == 1) {
            points[1].setVisibility(View.GONE);
            points[2].setVisibility(View.GONE);
        } else if (pageNum == 2) {
            points[2].setVisibility(View.GONE);
        }

        return v;
    }

    //MainPagerAdapter中的getItem里，根据传递过来的当前的页数，为每一页新建一个MainFragment（每页的结构相同）。

    private class MainPagerAdapter extends FragmentStatePagerAdapter {

        /**
         * Page count fixed at construction and returned by getCount.
         */
        private int pageNum;

        public MainPagerAdapter(FragmentManager fm, int pageNum) {
            super(fm);
            this.pageNum = pageNum;
        }

        @Override
        public Fragment getItem(int position) {
            // Measures the default display every time a page is requested and stores its width in
            // IconSize. It then hands that width, with the page index, to
            // MainFragment.newInstance, so each page gets the current width (for example 1080 on a
            // screen 1080 pixels wide).
            DisplayMetrics dm = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
            IconSize = dm.widthPixels;
            return MainFragment.newInstance(position, IconSize);
        }

        @Override
        public int getCount() {
            return pageNum;

        }
    }
}
