/*
 * Shows a pull-to-refresh list of monthly earned scores with a total above it. createView finds
 * the views and runs onRefresh once. Each refresh raises totalScore, rebuilds historyList with
 * three entries and posts a message to refreshHandler, whose handleMessage redraws the list
 * through updateList and stops the spinner. loadData reports a result at once, since the data
 * comes from onRefresh.
 */
package com.cybelio.tqccloud.ui.fragment;

import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.cybelio.tqccloud.R;
import com.cybelio.tqccloud.bean.HistoryBean;
import com.cybelio.tqccloud.callback.ResultCallback;
import com.cybelio.tqccloud.utils.CommonUtils;

import java.util.ArrayList;
import java.util.List;

public class EarnRecordFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener, View.OnClickListener {
    private SwipeRefreshLayout refreshLayout = null;
    private ListView listView = null;
    private TextView totalScoreText = null;
    /**
     * Raised by one on every refresh, starting with the onRefresh call in createView, so the total
     * shows 1 on first display and 3 after two pulls.
     */
    private int totalScore = 0;
    private List<HistoryBean> historyList = new ArrayList<>();
    /**
     * Only the message code sent by onRefresh triggers a redraw; other codes are ignored.
     */
    private Handler refreshHandler = new Handler() {
        @Override public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0x110:
                    updateList();
                    //模拟请求数据返回后，取消刷新的动画效果
                    refreshLayout.setRefreshing(false);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Sets a new anonymous adapter on each call rather than notifying an old one, so the list
     * always reads the current historyList; the total is formatted into a string resource with
     * totalScore as its argument.
     */
    private void updateList() {
        //总积分
        String totalText=String.format(getResources().getString(R.string.gamecenter_total_getscore),String.valueOf(totalScore));
        totalScoreText.setText(totalText);
        //适配适配器
        listView.setAdapter(new BaseAdapter() {
            @Override public int getCount() {
                return historyList.size();
            }

            @Override public Object getItem(int position) {
                return null;
            }

            @Override public long getItemId(int position) {
                return 0;
            }

            @Override public View getView(int position, View view, ViewGroup viewGroup) {
                if (view == null) {
                    view = getActivity().getLayoutInflater().inflate(R.layout.item_history_earn, null);
                }
                HistoryBean bean = historyList.get(position);
                TextView monthTextView = view.findViewById(R.id.list_curmonth);
                monthTextView.setText(bean.getMonth());
                TextView scoreTextView = view.findViewById(R.id.list_curget_score);
                scoreTextView.setText(bean.getScore());
                return view;
            }
        });
    }

    @Override
    public View createView() {
        View rootView = View.inflate(getContext(), R.layout.fragment_earn_record, null);
        //获取视图
        refreshLayout = rootView.findViewById(R.id.earn_swipe_ly);
        refreshLayout.setOnRefreshListener(this);
        listView = rootView.findViewById(R.id.earn_score_listview);
        totalScoreText = rootView.findViewById(R.id.total_earnScore);

        // Has to follow the findViewById calls above, because the handler message it posts uses
        // listView, totalScoreText and refreshLayout.
        onRefresh();

        refreshView(rootView);
        return rootView;
    }

    @Override
    public void loadData(ResultCallback callback) {
        callback.onResult("aaa");
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            default:
                break;
        }
    }

    @Override public void onRefresh() {
        totalScore++;
        // Cleared first so every refresh leaves exactly three entries, labelled 1, 2 and 3
        // followed by the month string, each with the same score.
        historyList.clear();
        for (int i = 0; i < 3; i++) {
            HistoryBean bean = new HistoryBean();
            bean.setMonth((i + 1) + CommonUtils.getResString(R.string.gamecenter_month));
            bean.setScore("4.18088888");
            historyList.add(bean);
        }
        refreshHandler.sendEmptyMessage(0x110);
    }
}
