/*
 * Shows two lists of traffic rows for the stored account: devices currently online, fetched from
 * the current-info service, and per-device history, fetched from the history service or restored
 * from a SharedPreferences cache. Both fetches post the username and the getMD5Str-processed
 * password through RetrieveData and build row maps in parseJSON. Their execute callbacks then call
 * onRefreshComplete, which copies onData or offData into data, the one list the adapter shows.
 * currentState, set by the radio group, decides which list is copied, which list a swipe refresh
 * reloads, and how each row is drawn. Long-pressing an online row posts a drop request for that
 * IP, then reloads the online list.
 */
package com.telnovik.wifiauth.fragment;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.telnovik.configuration.URLConfigClass;
import com.telnovik.main.R;
import com.obvevio.util.CallbackOfNetworkOperation;
import com.obvevio.util.CommonUtil;
import com.obvevio.util.RetrieveData;
import com.obvevio.view.ListAdapter;
import com.obvevio.view.MonitorItemView;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 流量监控
 */
public class WifiMonitorFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener {

    private static final String TAG = WifiMonitorFragment.class.getName();
    private static final int STATE_ONLINE = 0;
    private static final int STATE_OFFLINE = 1;
    private SwipeRefreshLayout refreshLayout;
    private ListView list;
    private RetrieveData dataHelper;
    private MonitorAdapter adapter;
    private RadioGroup group;
    private RadioButton onBtn;
    private RadioButton offBtn;

    /**
     * Kept in the same order as onData, so an online row's position is also its index here;
     * parseJSON inserts this device's own IP at index 0 in both lists.
     */
    private List<IPEntry> ipList;
    /**
     * The list handed to the adapter; it is only cleared and refilled, never reassigned, so the
     * adapter keeps seeing the same instance.
     */
    private List<Map<String, Object>> data;
    private List<Map<String, Object>> onData;
    private List<Map<String, Object>> offData;
    /**
     * This device's Wi-Fi IP as a string, or empty when no connection info is available; compared
     * ignoring case against each online entry's ip.
     */
    private String myIp = "";
    private String username;
    private String password;
    /**
     * Starts at 0, so until the radio group changes, the fragment treats the online tab as
     * current.
     */
    private int currentState;


    /**
     * One online session parsed from ip_list; refreshOnlineData fills ten of the fields, and the
     * long-press handler reads ip and drop_key.
     */
    class IPEntry implements Cloneable {
        String ip;
        String client;
        String logon_ts;
        String credit_balance;
        String money_balance;
        String flow_balance;
        String time_balance;
        String inflow;
        String outflow;
        String username;
        String drop_key;
        String id;

        @Override
        protected Object clone() {
            // Because the class implements Cloneable, super.clone returns a shallow field-by-field
            // copy; if it threw, null would be returned instead.
            IPEntry ipEntry = null;
            try {
                ipEntry = (IPEntry) super.clone();
            } catch (CloneNotSupportedException e) {
                e.printStackTrace();
            }
            return ipEntry;
        }
    }

    class macEntry {
        String mac;
        String ip;
        String pos;
        String type;
    }

    /**
     * Posts a drop request for one IP together with the drop_key the server sent for it; a
     * progress dialog stays up until a reply or a failure arrives.
     */
    private void logOut(String userIp, String dropKey) {
        if (getActivity() == null) {
            return;
        }
        final ProgressDialog dropIPLoadDialog = ProgressDialog.show(getActivity(), "",
                getResourceString(R.string.wifiauth_disconnecting), true);
        dropIPLoadDialog.show();
        Map<String, Object> params = new HashMap<>();
        params.put("username", username);
        // The stored password goes through getMD5Str, as it does in the other requests in this
        // file.
        params.put("password", getMD5Str(password));
        params.put("user_ip", userIp);
        params.put("drop_key", dropKey);
        dataHelper.initPostTast(URLConfigClass.WIFI_DROP_IP_URL, params, new CallbackOfNetworkOperation() {
            @Override
            public void parseJSON(Context context, String result) {
                Log.i(TAG, result);
            }

            @Override
            public void onNetworkFailure(String result) {
                // Each callback returns early when the fragment is detached, because getActivity
                // would be null for the Toast and the resource lookups.
                if (getActivity() == null) {
                    return;
                }
                Toast.makeText(getActivity(), result, Toast.LENGTH_SHORT).show();
                dropIPLoadDialog.dismiss();
            }

            @Override
            public void execute(String result) {
                if (getActivity() == null) {
                    return;
                }
                // Dismissed before parsing, so the dialog closes whatever the reply contains.
                dropIPLoadDialog.dismiss();
                try {
                    String ret = new JSONObject(result).getString("ret");
                    // Only a ret of ok, ignoring case, counts as success; the online list is then
                    // reloaded so the dropped IP leaves the list.
                    if (ret.equalsIgnoreCase("ok")) {
                        Toast.makeText(getActivity(), getResourceString(R.string.wifiauth_logout_ok),
                                Toast.LENGTH_SHORT).show();
                        refreshOnlineData(username, getMD5Str(password));
                        return;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // An unparseable reply shows its raw text through onNetworkFailure and then
                    // still falls through to the failure toast below.
                    onNetworkFailure(result);
                }
                // Reached for any parsed ret other than ok, and after a parse error.
                Toast.makeText(getActivity(), "下线失败", Toast.LENGTH_SHORT).show();
            }

            @Override
            public Bundle getExtra() {
                return null;
            }
        });
    }

    /**
     * Reads this device's Wi-Fi IP, then posts the credentials to the current-info service;
     * parseJSON rebuilds ipList and onData, and execute hands them to onRefreshComplete.
     */
    private void refreshOnlineData(String userName, String md5Password) {
        if (getActivity() == null) {
            return;
        }
        {
            WifiManager wifiManager = (WifiManager) getActivity().getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            // Reset before reading, so a missing WifiInfo leaves it empty.
            myIp = "";
            if (wifiInfo != null) {
                // WifiManager reports the address as an int; ipInt2Str turns it into the string
                // form compared below.
                int ip = wifiInfo.getIpAddress();
                myIp = ipInt2Str(ip);
            }
        }
        Map<String, Object> params = new HashMap<>();
        params.put("username", userName);
        params.put("password", md5Password);
        dataHelper.initPostTast(CommonUtil.WIFI_CURRENT_INFO, params, new CallbackOfNetworkOperation() {

            @Override
            public void parseJSON(Context context, String result) throws JSONException {
                if (getActivity() == null) {
                    return;
                }
                JSONObject jsonObject = new JSONObject(result);
                JSONArray ipJson = jsonObject.getJSONArray("ip_list");
                // ipList is replaced, while onData keeps the same instance and is cleared, so rows
                // from an earlier reply never mix with new ones.
                ipList = new ArrayList<>();
                onData.clear();
                for (int i = 0; i < ipJson.length(); i++) {
                    JSONObject temp = (JSONObject) ipJson.get(i);
                    IPEntry ipEntry = new IPEntry();
                    ipEntry.id = temp.getString("VLAN_id");
                    ipEntry.client = temp.getString("clinet");
                    ipEntry.drop_key = temp.getString("drop_key");
                    ipEntry.flow_balance = temp.getString("flow_balance");
                    ipEntry.inflow = temp.getString("inflow");
                    ipEntry.ip = temp.getString("ip");
                    ipEntry.logon_ts = temp.getString("logon_ts");
                    ipEntry.money_balance = temp.getString("money_balance");
                    ipEntry.outflow = temp.getString("outflow");
                    ipEntry.time_balance = temp.getString("time_balance");
                    {
                        Map<String, Object> map = new HashMap<>();
                        // ltText, lbText, rtText and rbText are the four corner texts that
                        // initHolderView passes to MonitorItemView.
                        map.put("ltText",
                                ipEntry.ip + (ipEntry.ip.equalsIgnoreCase(myIp) ? getResourceString(R.string.flow_monitor_usebyme) : ""));
                        map.put("lbText", getResourceString(R.string.flow_monitor_login_time) + ipEntry.logon_ts);
                        map.put("rtText", getResourceString(R.string.flow_monitor_client) + ipEntry.client);
                        map.put("rbText", getResourceString(R.string.flow_monitor_inflow) + ipEntry.inflow);
                        // Own-IP entries go to index 0 of both lists, which keeps them aligned;
                        // for example, entries A, B (own) and C end up in the order B, A, C.
                        if (ipEntry.ip.equalsIgnoreCase(myIp)) {
                            ipList.add(0, ipEntry);
                            onData.add(0, map);
                        } else {
                            ipList.add(ipEntry);
                            onData.add(map);
                        }
                    }
                }
            }

            @Override
            public void onNetworkFailure(String result) {
                if (getActivity() == null) {
                    return;
                }
                Toast.makeText(getActivity(), result, Toast.LENGTH_SHORT).show();
                // Stops the swipe spinner but leaves the previous onData in place.
                refreshLayout.setRefreshing(false);
            }

            @Override
            public void execute(String result) {
                if (getActivity() == null) {
                    return;
                }
                // Only copies onData into the visible list and updates the counts; the rows
                // themselves were built in parseJSON.
                onRefreshComplete();
            }

            @Override
            public Bundle getExtra() {
                return null;
            }
        });
    }

    /**
     * Fetches per-device history for the stored account, parses it into offData, and caches the
     * raw reply so a later start can show it without a request.
     */
    private void refreshOfflineData() {
        if (getActivity() == null) {
            return;
        }
        Map<String, Object> params = new HashMap<>();
        params.put("username", username);
        String md5Password = getMD5Str(password);
        params.put("password", md5Password);
        params.put("month", "0");
        dataHelper.initPostTast(CommonUtil.WIFI_HISTORY_URL, params, new CallbackOfNetworkOperation() {

            @Override
            public void parseJSON(Context context, String result) throws JSONException {
                if (getActivity() == null) {
                    return;
                }
                // The boolean result is not used; a ret other than ok just leaves offData as it
                // was.
                parseHistoryJson(result);
                Log.i(TAG, result);
            }

            @Override
            public void onNetworkFailure(String result) {
                if (getActivity() == null) {
                    return;
                }
                if (result != null) {
                    Toast.makeText(getActivity(), result, Toast.LENGTH_SHORT).show();
                }
                if (refreshLayout != null) {
                    refreshLayout.setRefreshing(false);
                }
            }

            @Override
            public void execute(String result) {
                if (getActivity() == null) {
                    return;
                }
                onRefreshComplete();
                // Saved under wifi_auth_history_cache, the key getOffData reads on the next
                // initView; commit writes it synchronously.
                getFragmentActivity().getSharedPref().edit()
                        .putString("wifi_auth_history_cache", result).commit();
            }

            @Override
            public Bundle getExtra() {
                return null;
            }

        });
    }

    @SuppressLint("SimpleDateFormat")
    private boolean parseHistoryJson(String result) throws JSONException {
        JSONObject allData = new JSONObject(result);
        String ret = allData.getString("ret");
        if (ret.equalsIgnoreCase("ok")) {
            // The data field holds a JSON array as a string, so it is parsed a second time.
            JSONArray data = new JSONArray(allData.getString("data"));
            offData.clear();
            for (int i = 0; i < data.length(); i++) {
                JSONObject dataI = data.getJSONObject(i);
                Map<String, Object> map = new HashMap<>();
                map.put("ltText", dataI.getString("device_type"));
                JSONArray lists = dataI.getJSONArray("lists");
                // totalFlow sums every record whose unit is known, even one whose timestamps fail
                // to parse, while rec only receives records whose dates parse.
                double totalFlow = 0;
                String currentMonth = null;
                double[] rec = new double[30];// rec[i]表示当前月内每天的流量
                for (int index = 0; index < rec.length; index++) {
                    rec[index] = 0;
                }
                for (int j = 0; j < lists.length(); j++) {
                    JSONObject listJ = lists.getJSONObject(j);
                    double bytes = String2bytes(listJ.getString("inflow"));
                    if (bytes == -1) {// 判断是否丢失（-1表示丢失）
                        continue;
                    }
                    totalFlow += bytes;
                    DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    try {
                        Calendar onCal = Calendar.getInstance();
                        Calendar outCal = Calendar.getInstance();
                        onCal.setTime(df.parse(listJ.getString("logon_ts")));
                        outCal.setTime(df.parse(listJ.getString("logout_ts")));
                        // The label comes from the logout date of the first record whose dates
                        // parse, as year-month with a zero-padded month; month 3 becomes 03.
                        if (currentMonth == null) {
                            currentMonth = outCal.get(Calendar.YEAR) + "-"
                                    + month2String(outCal.get(Calendar.MONTH) + 1);
                        }
                        int onDay = onCal.get(Calendar.DAY_OF_MONTH);
                        int outDay = outCal.get(Calendar.DAY_OF_MONTH);
                        // Days are 1-based and rec has 30 slots, so day 31 is never counted. A
                        // session within one day adds all its bytes to that day, and one whose two
                        // days differ adds half to each; 2M from day 4 to day 5 adds 1M to rec[3]
                        // and 1M to rec[4]. Days in between get nothing, and only the day of month
                        // is compared.
                        if (onDay == outDay && onDay <= 30) {
                            rec[onDay - 1] += bytes;
                        } else if (onDay != outDay) {
                            if (onDay <= 30) {
                                rec[onDay - 1] += bytes / 2;
                            }
                            if (outDay <= 30) {
                                rec[outDay - 1] += bytes / 2;
                            }
                        }
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }
                map.put("rtText",
                        getResourceString(R.string.flow_monitor_total_data) + bytes2String(totalFlow));
                map.put("lbText", getResourceString(R.string.flow_monitor_every_day));
                map.put("rbText", currentMonth);
                map.put("recData", rec);
                offData.add(map);
            }
            return true;
        }
        return false;
    }

    /**
     * Zero-pads one-digit months: 7 gives 07, 11 stays 11.
     */
    private String month2String(int month) {
        return month < 10 ? ("0" + month) : Integer.toString(month);
    }

    /**
     * Starts from Double.MIN_VALUE, the smallest positive double, so an all-zero array yields that
     * tiny value rather than 0.
     */
    private double max(double[] d) {
        double max = Double.MIN_VALUE;
        for (int i = 0; i < d.length; i++) {
            if (d[i] > max) {
                max = d[i];
            }
        }
        return max;
    }

    /**
     * Uses decimal units, two decimals and the default locale: 999 gives 999.00B, 1500000 gives
     * 1.50M, 2.5e9 gives 2.50G.
     */
    private String bytes2String(double bytes) {
        return (bytes < 1e3 ? (String.format("%.2f", bytes) + "" + 'B')
                : (bytes < 1e6 ? (String.format("%.2f", (bytes / 1e3)) + "" + 'K')
                : (bytes < 1e9 ? (String.format("%.2f", (bytes / 1e6)) + "" + 'M') : (String.format("%.2f",
                (bytes / 1e9))
                + "" + 'G'))));
    }

    /**
     * 转换为bytes
     *
     * @param string 形如12.02M的字符串
     * @return 转换为以byte为单位, 形如12020000.0
     */
    private double String2bytes(String string) {
        // The last char is the unit and the rest must parse as a double; an empty string or a
        // non-numeric prefix throws instead of returning -1.
        char l = string.charAt(string.length() - 1);
        double d = Double.parseDouble(string.substring(0, string.length() - 1));
        if (l == 'B' || l == 'b') {
            return d;
        }
        if (l == 'K' || l == 'k') {
            return d * 1e3;
        }
        if (l == 'M' || l == 'm') {
            return d * 1e6;
        }
        if (l == 'G' || l == 'g') {
            return d * 1e9;
        }
        // Any other unit letter returns -1, which parseHistoryJson skips as a missing record.
        return -1;
    }

    @Override
    protected void initView(View view) {
        // Credentials are read from SharedPreferences; both default to empty strings.
        username = getFragmentActivity().getSharedPref().getString("username", "");
        password = getFragmentActivity().getSharedPref().getString("password", "");
        refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.refresh_layout);
        refreshLayout.setOnRefreshListener(this);
        refreshLayout.setColorScheme(R.color.app_green, R.color.app_light_green, R.color.app_green,
                R.color.app_light_green);
        // Created before getOffData, which may call refreshOfflineData and so needs dataHelper.
        dataHelper = new RetrieveData(getActivity());
        // data and onData are separate empty lists; only data is bound to the adapter.
        data = getOnData();
        onData = getOnData();
        // Must exist before getOffData, because parseHistoryJson clears and fills it.
        offData = new ArrayList<>();
        getOffData();
        list = (ListView) view.findViewById(R.id.list);
        adapter = new MonitorAdapter(getActivity(), data);
        list.setAdapter(adapter);
        group = (RadioGroup) view.findViewById(R.id.radio_group);
        onBtn = (RadioButton) view.findViewById(R.id.online_btn);
        offBtn = (RadioButton) view.findViewById(R.id.offline_btn);
        group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Clears the visible list, shows what the chosen tab already holds, then starts a
                // fresh fetch whose completion refills it.
                data.clear();
                switch (checkedId) {
                    case R.id.online_btn:
                        currentState = STATE_ONLINE;
                        data.addAll(onData);
                        adapter.notifyDataSetChanged();
                        refreshOnlineData(username, getMD5Str(password));
                        break;
                    case R.id.offline_btn:
                        currentState = STATE_OFFLINE;
                        data.addAll(offData);
                        adapter.notifyDataSetChanged();
                        refreshOfflineData();
                        break;
                }
            }
        });
    }

    /**
     * Returns a fresh empty list on each call, so data and onData are different instances.
     */
    private List<Map<String, Object>> getOnData() {
        List<Map<String, Object>> List = new ArrayList<>();
        return List;
    }

    /**
     * Fills offData from the cached history if there is one; only an empty cache triggers a
     * network fetch. A cached reply that fails to parse leaves offData empty.
     */
    private void getOffData() {
        String result = getFragmentActivity().getSharedPref().getString(
                "wifi_auth_history_cache", "");
        if (!TextUtils.isEmpty(result)) {
            try {
                parseHistoryJson(result);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            refreshOfflineData();
        }
    }

    @Override
    public void onRefresh() {
        if (currentState == STATE_ONLINE) {
            refreshOnlineData(username, getMD5Str(password));
        } else if (currentState == STATE_OFFLINE) {
            refreshOfflineData();
        }
    }

    /**
     * Refills data in place from the current tab's list, then shows both counts on the radio
     * buttons as label(count), e.g. three online rows give the online label followed by (3).
     */
    public void onRefreshComplete() {
        if (currentState == STATE_ONLINE) {
            data.clear();
            data.addAll(onData);
            adapter.notifyDataSetChanged();
        } else if (currentState == STATE_OFFLINE) {
            data.clear();
            data.addAll(offData);
            adapter.notifyDataSetChanged();
        }
        onBtn.setText(getResourceString(R.string.flow_monitor_online) + "(" + onData.size() + ")");
        offBtn.setText(getResourceString(R.string.flow_monitor_offline) + "(" + offData.size() + ")");
        refreshLayout.setRefreshing(false);
    }


    /**
     * Binds rows of the outer data list to MonitorItemView; online and offline rows differ in
     * chart visibility and long-press behaviour.
     */
    class MonitorAdapter extends ListAdapter {

        public MonitorAdapter(Context context, List<Map<String, Object>> data) {
            super(context, data);
        }

        @Override
        protected ListAdapter.ViewHolder initViewHolder() {
            return new MonitorHolder();
        }

        @Override
        protected View initConverView(ListAdapter.ViewHolder holder, ViewGroup parent) {
            MonitorHolder mHolder = (MonitorHolder) holder;
            // Default chart scale; offline rows replace the maximum and the Y labels in
            // initHolderView.
            mHolder.itemView = new MonitorItemView(getActivity()).setMaxYValue(100)
                    .setXAxis("10,20,#").setYAxis("100M,50M");
            return mHolder.itemView;
        }

        @SuppressLint("DefaultLocale")
        @Override
        protected void initHolderView(ListAdapter.ViewHolder holder, int position) {
            final MonitorHolder mHolder = (MonitorHolder) holder;
            // Reads the outer data field, the same list passed to the constructor.
            mHolder.itemView.setLtText((String) data.get(position).get("ltText"));
            mHolder.itemView.setLbText((String) data.get(position).get("lbText"));
            mHolder.itemView.setRtText((String) data.get(position).get("rtText"));
            mHolder.itemView.setRbText((String) data.get(position).get("rbText"));
            if (currentState == STATE_OFFLINE) {// 离线信息
                mHolder.itemView.setRecListVisibility(true);
                // Removes any long-press listener left from when this reused view showed an online
                // row.
                mHolder.itemView.setOnLongClickListener(null);
                double[] rec = (double[]) data.get(position).get("recData");
                // Rounds the day maximum up to a chart ceiling: a maximum of 3456789 gives 7
                // digits with a leading 3, so YMax is 4e6, labelled 4.00M and 2.00M. A leading 9,
                // as in 9500, gives 10^4. An all-zero month formats as 0, so YMax is 1.
                String recMax = String.format("%.0f", max(rec));
                int highOfRecMax = recMax.charAt(0) - '0';
                double YMax;// 纵坐标最大值
                // 最高位加一后取整，最高位为9时进一位
                if (highOfRecMax == 9) {
                    YMax = Math.pow(10, recMax.length());
                } else {
                    YMax = (highOfRecMax + 1) * Math.pow(10, recMax.length() - 1);
                }
                mHolder.itemView.setMaxYValue(YMax);
                mHolder.itemView.setYAxis(bytes2String(YMax) + "," + bytes2String(YMax / 2));
                mHolder.itemView.refreshData(rec);
            } else {// 在线信息
                mHolder.itemView.setRecListVisibility(false);
                // Captured for the listener; pos indexes ipList, which matches data only while the
                // online tab is shown.
                final int pos = position;
                mHolder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        IPEntry ipEntry = (IPEntry) ipList.get(pos);
                        String user_ip = ipEntry.ip;
                        String drop_key = ipEntry.drop_key;
                        logOut(user_ip, drop_key);
                        // Returning false leaves the long-press unconsumed.
                        return false;
                    }
                });
            }
        }

        class MonitorHolder extends ListAdapter.ViewHolder {
            MonitorItemView itemView;
        }

    }

    @Override
    public void OnFragmentSelect() {
        // Checked because this can be called before initView has set refreshLayout; the spinner is
        // shown before the refresh starts.
        if (refreshLayout != null) {
            refreshLayout.setRefreshing(true);
        }
        onRefresh();
    }

    @Override
    protected int getResourceId() {
        return R.layout.wifiauth_monitor;
    }
}
