/*
 * RecyclerView adapter that inflates item_award rows and fills each with the award's grant date
 * and its TQC number as formatted by CommonUtils.splitStr.
 */
package com.cybelio.tqccloud.ui.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cybelio.tqccloud.R;
import com.cybelio.tqccloud.bean.HistoryAward;
import com.cybelio.tqccloud.utils.CommonUtils;

import java.util.List;

/**
 * One row per award: grant date and TQC number.
 */
public class AwardAdapter extends RecyclerView.Adapter<AwardAdapter.AwardHolder> {

    private Context context;
    /**
     * Held by reference, not copied; it may be null, which shows no rows.
     */
    private List<HistoryAward> awards;

    public AwardAdapter(Context context, List<HistoryAward> awards) {
        this.context = context;
        this.awards = awards;
    }

    public void setAwards(List<HistoryAward> awards) {
        // Swaps the list only; the caller must call notifyDataSetChanged for the rows to change.
        this.awards = awards;
    }

    @Override
    public AwardHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_award, parent, false);
        return new AwardHolder(view);
    }

    @Override
    public void onBindViewHolder(AwardHolder holder, int position) {
        // The RecyclerView asks only for positions below getItemCount, so the list is non-null
        // here.
        HistoryAward award = awards.get(position);
        holder.dateText.setText(award.getGrantData());
        holder.numberText.setText(CommonUtils.splitStr(award.getTqcNumber()));
    }

    @Override
    public int getItemCount() {
        return awards == null ? 0 : awards.size();
    }

    /**
     * Static, so a holder keeps no reference to the adapter; it looks up the two text views once
     * per inflated row.
     */
    static class AwardHolder extends RecyclerView.ViewHolder {
        TextView dateText;
        TextView numberText;

        AwardHolder(View itemView) {
            super(itemView);
            dateText = itemView.findViewById(R.id.tv_award_date);
            numberText = itemView.findViewById(R.id.tv_award_number);
        }
    }
}
