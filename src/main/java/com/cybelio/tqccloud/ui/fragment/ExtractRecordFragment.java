/*
 * Lists the user's extract history with the summed amount above it. loadData reports a result,
 * attaches an ExtractAdapter and starts fetchExtractHistory, and each pull-to-refresh fetches
 * again. A fetch posts the device id and cached token with type "2" to the grantHistory URL,
 * parses the returned JSON array into extractList, refreshes the adapter and shows the total.
 * Tapping a row opens ExtractDetailActivity with that record. The adapter and click handler read
 * the extractList field directly, so replacing the list is enough for them to see new data.
 */
package com.cybelio.tqccloud.ui.fragment;

import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.cybelio.tqccloud.R;
import com.cybelio.tqccloud.bean.HistoryExtract;
import com.cybelio.tqccloud.callback.ApiCallback;
import com.cybelio.tqccloud.callback.ResultCallback;
import com.cybelio.tqccloud.ui.activity.ExtractDetailActivity;
import com.cybelio.tqccloud.utils.CacheValue;
import com.cybelio.tqccloud.utils.CommonUtils;
import com.cybelio.tqccloud.utils.Logger;
import com.cybelio.tqccloud.utils.NetOkhttpUtils;
import com.cybelio.tqccloud.utils.ToastUtils;
import com.cybelio.tqccloud.utils.Url;

import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ExtractRecordFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener {
    private SwipeRefreshLayout refreshLayout;
    private ListView listView;
    private TextView totalExtractText;
    private ExtractAdapter adapter;
    /**
     * Replaced as a whole by each successful fetch, never merged; until then it is empty and the
     * list shows no rows.
     */
    private List<HistoryExtract> extractList = new ArrayList<>();

    private void fetchExtractHistory() {
        // The spinner goes on before the request and both callbacks turn it off, so it stops
        // whether the fetch succeeds or fails.
        refreshLayout.setRefreshing(true);
        Map<String, String> args = new HashMap<>();
        args.put("address", CommonUtils.getImei());
        args.put("token", CacheValue.token);
        Map<String, String> params = new HashMap<>();
        params.put("type", "2");
        // args and params are combined into the request JSON by CommonUtils.getJsonObject.
        JsonObject jsonObj = CommonUtils.getJsonObject(args, params);
        NetOkhttpUtils.connectByPostAsyncTQC(Url.grantHistory, "STRING", jsonObj, new ApiCallback() {
            @Override
            public void callBackError(int errorcode, String errstr) {
                refreshLayout.setRefreshing(false);
                ToastUtils.showToast(errstr);
                Logger.d("获取提取历史失败 errorCode == " + errorcode + "---- errorMessage == " + errstr);
            }

            @Override
            public void callBackSuccess(int requestId, Object returnObj) {
                refreshLayout.setRefreshing(false);
                String resultJson = (String) returnObj;
                // An empty or null body leaves the previous list, adapter and total unchanged.
                if (!TextUtils.isEmpty(resultJson)) {
                    Logger.d("getDeviceList resultJson == " + resultJson);
                    Gson gson = new Gson();
                    // The TypeToken keeps the generic ArrayList<HistoryExtract> type, which Gson
                    // needs to build HistoryExtract items rather than generic maps.
                    Type collectionType = new TypeToken<ArrayList<HistoryExtract>>() {
                    }.getType();
                    extractList = gson.fromJson(resultJson, collectionType);
                    Logger.d("获取提取历史成功 historyExtractList == " + extractList);
                    adapter.notifyDataSetChanged();

                    // BigDecimal keeps the decimal amounts exact: entries "1.5" and "2.25" sum to
                    // 3.75, which splitStr formats before it is appended to the label; an empty
                    // list shows 0.
                    BigDecimal bigDecimal = new BigDecimal(0);
                    for (HistoryExtract temp : extractList) {
                        bigDecimal = bigDecimal.add(new BigDecimal(temp.getTqcNumber()));
                    }
                    String allScore = CommonUtils.splitStr(bigDecimal.toString());
                    String extractScore = CommonUtils.getResString(R.string.gamecenter_total_extractscore) + allScore;
                    totalExtractText.setText(extractScore);
                }
            }
        });
    }

    @Override
    public View createView() {
        View rootView = View.inflate(getContext(), R.layout.fragment_extract_record, null);
        listView = rootView.findViewById(R.id.extract_score_listview);
        totalExtractText = rootView.findViewById(R.id.total_extractScore);
        refreshLayout = rootView.findViewById(R.id.srl);
        refreshLayout.setOnRefreshListener(this);
        //item点击,进入详情
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(getContext(), ExtractDetailActivity.class);
                intent.putExtra("extractRecord", extractList.get(position));
                //启动
                startActivity(intent);
            }
        });
        return rootView;
    }

    @Override
    public void loadData(ResultCallback callback) {
        // Reports a result before any request is made; rows appear later when the asynchronous
        // fetch returns. It uses listView, so createView must already have run.
        callback.onResult("111");
        //适配器
        adapter = new ExtractAdapter();
        listView.setAdapter(adapter);
        fetchExtractHistory();
    }

    @Override public void onRefresh() {
        fetchExtractHistory();
    }

    class ExtractAdapter extends BaseAdapter {
        public HistoryExtract getExtract(int position) {
            return extractList.get(position);
        }

        @Override
        public int getCount() {
            return extractList.size();
        }

        @Override public Object getItem(int position) {
            return getExtract(position);
        }

        @Override public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // A new row inflates the layout and keeps its three TextViews in the tag; a recycled
            // row takes them back from the tag instead of searching again.
            ExtractViewHolder holder = null;
            if (convertView == null) {
                holder = new ExtractViewHolder();
                convertView = View.inflate(getContext(), R.layout.item_history_extract, null);
                holder.dateView = convertView.findViewById(R.id.list_date);
                holder.addressView = convertView.findViewById(R.id.list_address);
                holder.scoreView = convertView.findViewById(R.id.list_curextract_score);
                convertView.setTag(holder);
            } else {
                holder = (ExtractViewHolder) convertView.getTag();
            }
            //UI控件赋值
            HistoryExtract extract = extractList.get(position);
            holder.dateView.setText(extract.getGrantData());
            //钱包地址格式
            String address = extract.getPackAddress();
            // Shows only the first and last four characters, so "abcdef123456" becomes
            // "abcd****3456" after the wallet_address label; the address needs at least four
            // characters for these substrings.
            String tempStart = address.substring(0, 4);
            int length = address.length();
            String tempEnd = address.substring(length - 4, length);
            String showAddress = CommonUtils.getResString(R.string.wallet_address) + tempStart + "****" + tempEnd;
            holder.addressView.setText(showAddress);
            holder.scoreView.setText(CommonUtils.splitStr(extract.getTqcNumber()));
            return convertView;
        }
    }

    class ExtractViewHolder {
        TextView dateView;
        TextView addressView;
        TextView scoreView;
    }
}
