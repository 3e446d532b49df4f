/*
 * Shows the settings screen as two lists inside a themed layout. One is a general list whose six
 * rows open other screens or a share dialog; the other is a wifi-auth list of two checkbox rows
 * stored in a private SharedPreferences file. onCreateView builds each list from maps keyed
 * "First" and "Secondary", binds them with the inner adapters, and attaches one click listener per
 * list. The checkbox rows and their click listener read and write the same two preference keys, so
 * the adapter and the listener have to agree on key names and row order. The action bar's home
 * button finishes the host activity, and the share dialog is created on first use and kept in a
 * field.
 */
package com.telnovik.main;

import android.app.ActionBar;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.telnovik.configuration.DeviceDetection;
import com.telnovik.fileexplorer.FileViewActivity;
import com.telnovik.mainsetting.AllRightsActivity;
import com.telnovik.mainsetting.LanguageActivity;
import com.telnovik.push.news.NotificationSettingsActivity;
import com.telnovik.share.ShareDialog;
import com.telnovik.update.UpdateActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MainSettingFragment extends Fragment {
    /**
     * Created on the first share click and reused afterwards; onNewIntent dereferences it, so it
     * has to exist by the time an intent arrives.
     */
    private ShareDialog shareDialog;


    /**
     * Holder for the row most recently bound by mSimpleAdapter. It is a field rather than a local,
     * so every getView call overwrites it.
     */
    private ViewHolder holder; // Cache view of settinglist and wifi_auth
    /**
     * Same pattern for the rows of mSimpleAdapter2.
     */
    private ViewHolder2 holder2;
    /**
     * Assigned in onCreateView before either wifi-list adapter or listener is attached. Both
     * listener2 and mSimpleAdapter2.getView use it, so neither may run before that assignment.
     */
    private SharedPreferences mSharedPreferences;

    /**
     * Per-app heap limit in megabytes, read once in onCreateView from
     * ActivityManager.getMemoryClass; the row click listener branches on it.
     */
    private int memoryClass;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Picks the theme from the device flag and clones the inflater into it, so the settings
        // layout is inflated with that theme rather than with the activity's.
        Context contextThemeWrapper = new ContextThemeWrapper(getActivity(),
                DeviceDetection.IS_DEVICE_SAMSUNG ? R.style.GreenThemeSamsung : R.style.GreenTheme);
        LayoutInflater localInflater = inflater.cloneInContext(contextThemeWrapper);

        View view = localInflater.inflate(R.layout.setting, container, false);

        // getActionBar returns null when the activity has no action bar, and the setup is skipped
        // in that case.
        ActionBar actionBar = getActivity().getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setTitle( getResources().getString(R.string.main_setting));
            actionBar.setIcon(R.drawable.ic_action_settings);
        }

        ListView settingListView = (ListView) view.findViewById(R.id.setting_list);

        // The order in which rows are added fixes the positions the click listener switches on: 0
        // language, 1 notifications, 2 file manager, 3 share, 4 version check, 5 about.
        ArrayList<Map<String, Object>> dataArray = new ArrayList<Map<String, Object>>();

        // Private preference file holding the two wifi-auth flags that are read and written below.
        mSharedPreferences = getActivity().getSharedPreferences(
                "wifi_auth_stub", Context.MODE_PRIVATE);

        // 字符串数组 处理  键值对映射数组
        Map<String, Object> item0 = new HashMap<String, Object>();
        item0.put("First", getResources().getString(R.string.main_setting_language));
        item0.put("Secondary", "");
        dataArray.add(item0);

        Map<String, Object> item1 = new HashMap<String, Object>();
        item1.put("First", getResources().getString(R.string.main_setting_notification));
        item1.put("Secondary", "");
        dataArray.add(item1);

        Map<String, Object> item2 = new HashMap<String, Object>();
        item2.put("First", getResources().getString(R.string.main_setting_filemanager));
        item2.put("Secondary", "");
        dataArray.add(item2);

        final ActivityManager am = (ActivityManager) getActivity().getSystemService(Context.ACTIVITY_SERVICE);
         memoryClass = am.getMemoryClass();
        Log.v("MainSetting", "memory class" + memoryClass);


        Map<String, Object> item3 = new HashMap<String, Object>();
        item3.put("First", getResources().getString(R.string.main_setting_share));
        item3.put("Secondary", "");
        dataArray.add(item3);

        Map<String, Object> item4 = new HashMap<String, Object>();
        item4.put("First", getResources().getString(R.string.main_setting_check_version));
        item4.put("Secondary", "");
        dataArray.add(item4);

        Map<String, Object> item5 = new HashMap<String, Object>();
        item5.put("First", getResources().getString(R.string.main_setting_about));
        item5.put("Secondary", "");
        dataArray.add(item5);


        // mSimpleAdapter shows each map's "First" text as one row.
        settingListView.setAdapter(new mSimpleAdapter(getActivity(), dataArray));

        AdapterView.OnItemClickListener listener1 = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parentView, View view,
                                                         int positon, long id) {
                // Branches on the heap limit read above: a value below 32 takes the first switch,
                // and 32 or more takes the second.
                if (memoryClass <32)  {
                    System.out.println(positon);
                    // Positions follow the order of dataArray: 0 to 2 and 4 to 5 start an
                    // activity, 3 opens the share dialog, and any other position is ignored.
                    switch (positon) {
                        case 0: {
                            Intent languageIntent = new Intent(getActivity(), LanguageActivity.class);
                            startActivity(languageIntent);
                        }
                        break;
                        case 1: {
                            Intent intent3 = new Intent(getActivity(), NotificationSettingsActivity.class);
                            startActivity(intent3);
                        }
                        break;
                        case 2: {
                            Intent fileexplorereIntent = new Intent(getActivity(), FileViewActivity.class);
                            startActivity(fileexplorereIntent);
                        }
                        break;

                        case 3: {
                                // showdialogshare builds the dialog once and then reuses it.
                                showdialogshare();
                            }

                            break;
                        case 4: {
                            Intent intent = new Intent(getActivity(), UpdateActivity.class);
                            startActivity(intent);
                        }

                        break;

                        case 5: {
                            final Intent intent2 = new Intent(getActivity(), AllRightsActivity.class);
                            startActivity(intent2);
                        }
                        break;
                        default:
                            break;
                    }
                }
                else
                {


                    // Same position-to-target mapping as in the first branch, used when
                    // memoryClass is 32 or more.
                    switch (positon) {
                        case 0: {
                            Intent languageIntent = new Intent(getActivity(), LanguageActivity.class);
                            startActivity(languageIntent);
                        }
                        break;
                        case 1: {
                            Intent intent3 = new Intent(getActivity(), NotificationSettingsActivity.class);
                            startActivity(intent3);
                        }
                        break;
                        case 2: {
                            Intent fileexplorereIntent = new Intent(getActivity(), FileViewActivity.class);
                            startActivity(fileexplorereIntent);
                        }
                        break;

                        case 3: {
                            showdialogshare();
                        }

                        break;
                        case 4: {
                            Intent intent = new Intent(getActivity(), UpdateActivity.class);
                            startActivity(intent);
                        }

                        break;

                        case 5: {
                            final Intent intent2 = new Intent(getActivity(), AllRightsActivity.class);
                            startActivity(intent2);
                        }
                        break;
                        default:
                            break;
                    }
                }
            }
        };



        settingListView.setOnItemClickListener(listener1);

        // wifi_auth settings start
        ArrayList<Map<String, Object>> dataArray2 = new ArrayList<Map<String, Object>>();


        // Two checkbox rows: position 0 is auto-login and position 1 is the second wifi-auth flag.
        // mSimpleAdapter2 and listener2 both depend on this order.
        Map<String, Object> item11 = new HashMap<String, Object>();
        item11.put("First", getResources().getString(
                R.string.mainsetting_auto_login));
        item11.put("Secondary", "");
        dataArray2.add(item11);
        Map<String, Object> item21 = new HashMap<String, Object>();
        item21.put("First", getResources().getString(
                R.string.mainsetting_auth_tsinghua_only));
        item21.put("Secondary", "");
        dataArray2.add(item21);


        ListView setting_wifi_list = (ListView) view.findViewById(R.id.setting_list_for_wifiauth);
        setting_wifi_list.setAdapter(new mSimpleAdapter2(getActivity(), dataArray2));



        AdapterView.OnItemClickListener listener2 = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The checkbox is looked up inside the clicked row view, so a click anywhere on
                // the row flips it.
                CheckBox checkBox = (CheckBox) view.findViewById(R.id.itemflag);
                switch (position) {
                    case 0:
                        // Stores the inverse of the current state, which is the state after the
                        // flip below; for example, a checked box stores false. commit writes
                        // synchronously. The flip then also fires the checkbox listener set in
                        // getView, which stores the same value again.
                        mSharedPreferences.edit().putBoolean("auto_login", !checkBox.isChecked()).commit();//在监听器里处理保存状态，这里可以不写了。
                        break;
                    case 1:
                        mSharedPreferences.edit().putBoolean("auth_tsinghua_only", !checkBox.isChecked()).commit();
                        break;
                    default:
                        break;
                }
                // Toggled after saving, so the stored value matches the new visible state.
                checkBox.setChecked(!checkBox.isChecked());

            }
        };

        setting_wifi_list.setOnItemClickListener(listener2);
        // Lets this fragment receive onOptionsItemSelected, which handles the home button.
        setHasOptionsMenu(true);
        return view;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;

        switch (item.getItemId()) {
            // The action bar's home button closes the hosting activity and reports the item as
            // handled; any other item goes to the superclass.
            case android.R.id.home:
                getActivity().finish();
                result = true;
                break;

            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    /**
     * Creates the dialog only on the first call. On every call it passes the share message,
     * strings, link and an icon bitmap decoded from resources, then shows the dialog.
     */
    private void showdialogshare() {
        if (shareDialog == null) {
            shareDialog = ShareDialog.initialShare(getActivity());
        }

        shareDialog.setShareMsg("Hi!我正在使用AtTsinghua。一款包括了WiFi认证、教室推荐、我的位置等多个模块的极具校园特色的移动应用平台，同时支持Android和IOS。快去AtTsinghua官方网站下载使用吧（校内访问网站，下载应用免流量）",
                null,
                "TelnoVik",
                "清华人的移动平台，我们自己的校园生活方式",
                "http://mobileapp.campus.example/",
                BitmapFactory.decodeResource(getResources(), R.drawable.icon1),
                null);
        shareDialog.show();
    }



    /**
     * Routes an incoming intent to one of the share dialog's two clients. If the intent's extras
     * carry the appKey entry checked below, it goes to the client from the first getter; otherwise
     * it goes to the second. A null intent is ignored.
     */
    protected void onNewIntent(Intent intent) {
        if (intent != null) {
            if (intent.getExtras().get("_weibo_appKey") != null) {
                shareDialog.getWeibo().onNewIntent(intent);
            } else {
                shareDialog.getWeChat().onNewIntent(intent);
            }
        }
    }



    /**
     * Only delegates to the superclass; the setHasOptionsMenu call in onCreateView is what enables
     * the menu callbacks.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);


    }

    /**
     * 缓存view
     */
    class ViewHolder {
        /**
         * Row views of one mSimpleAdapter item, stored as the row's tag so a recycled row skips
         * the findViewById lookups.
         */
        TextView itemName;
        ImageView itemFlag;
    }

    /**
     * 缓存view
     */
    class ViewHolder2 {
        /**
         * Label and checkbox of one mSimpleAdapter2 row.
         */
        TextView itemName;
        CheckBox checkBox;
    }

    /**
     * 继承BaseAdapter这个类，自己定制参数，完美自定义ListView
     */
    class mSimpleAdapter extends BaseAdapter {
        /**
         * The caller's list is held by reference, so getCount and getView reflect its current size
         * and contents.
         */
        List<Map<String, Object>> mData;
        LayoutInflater mInflater;
        Context mContext;
        int count; // number of items

        public mSimpleAdapter(Context context,
                              List<Map<String, Object>> detailList) {
            mContext = context;
            mData = detailList;
            mInflater = (LayoutInflater) mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        public int getCount() {
            return mData.size();
        }

        /**
         * Returns the position itself rather than the row's map, so callers receive an Integer.
         */
        public Object getItem(int position) {
            return position;
        }

        public long getItemId(int position) {
            return position;
        }

        /**
         * When the list passes back a convertView, the holder is taken from its tag; otherwise
         * mainsettinglist is inflated and tagged. In both cases only the label is set, from the
         * map's "First" entry.
         */
        public View getView(int position, View convertView, ViewGroup parent) {

            // view已经做了缓存，如果convertView为空就初始化该view，并缓存初始化的结果。
            // 如果convertView不为空，说明已经缓存好了一个view，可以直接拿起使用。
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.mainsettinglist, null);
                if (convertView == null) {
                    System.out.print("s");
                    getActivity().finish();
                }
                holder = new ViewHolder();

                holder.itemName = (TextView) convertView
                        .findViewById(R.id.itemname);
                holder.itemFlag = (ImageView) convertView
                        .findViewById(R.id.itemflag);
                convertView.setTag(holder);
            } else {

                holder = (ViewHolder) convertView.getTag();

            }
            holder.itemName.setText(mData.get(position).get("First").toString());

            return convertView;
        }

    }

    class mSimpleAdapter2 extends BaseAdapter {
        List<Map<String, Object>> mData;
        LayoutInflater mInflater;
        Context mContext;
        int count; // number of items

        public mSimpleAdapter2(Context context,
                               List<Map<String, Object>> detailList) {
            mContext = context;
            mData = detailList;
            mInflater = (LayoutInflater) mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        public int getCount() {
            return mData.size();
        }

        public Object getItem(int position) {
            return position;
        }

        public long getItemId(int position) {
            return position;
        }

        /**
         * Inflates a fresh row on every call and rebinds its checkbox from preferences, so the box
         * always shows the stored value rather than the state of a recycled view.
         */
        public View getView(int position, View convertView, ViewGroup parent) {

            // 每次都重新生成view，不复用convertView。
                convertView = mInflater.inflate(
                        R.layout.mainsetting_listitem_checkbox, null);
                if (convertView == null) {
                    System.out.print("s");
                    getActivity().finish();
                }
                holder2 = new ViewHolder2();

                holder2.itemName = (TextView) convertView
                        .findViewById(R.id.itemname);
                holder2.checkBox = (CheckBox) convertView
                        .findViewById(R.id.itemflag);
                convertView.setTag(holder2);

            holder2.itemName.setText(mData.get(position).get("First").toString());
            switch (position) {
                case 0:
                    // A missing key defaults to true, so both boxes start checked while nothing
                    // has been stored yet.
                    if (mSharedPreferences.getBoolean("auto_login", true)) {
                        holder2.checkBox.setChecked(true);
                    } else {
                        holder2.checkBox.setChecked(false);
                    }
                    // The listener is attached after the initial setChecked on a freshly inflated
                    // box, so loading the stored state does not write it back. Later changes,
                    // including the toggle made by listener2, commit the new value.
                    holder2.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            mSharedPreferences.edit().putBoolean("auto_login", isChecked).commit();
                        }
                    });
                    break;
                case 1:
                    // Same pattern for the second flag, which also defaults to true.
                    if (mSharedPreferences.getBoolean("auth_tsinghua_only", true)) {
                        holder2.checkBox.setChecked(true);
                    } else {
                        holder2.checkBox.setChecked(false);
                    }
                    holder2.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            mSharedPreferences.edit().putBoolean("auth_tsinghua_only", isChecked).commit();
                        }
                    });
                    break;
                default:
                    break;
            }

            return convertView;
        }

    }


}
