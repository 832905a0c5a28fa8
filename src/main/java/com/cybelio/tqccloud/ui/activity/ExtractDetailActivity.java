/*
 * Shows a read-only detail view of one extraction record passed in as a serializable extra. It
 * fills the amount, time, status, account address, fee rate, fee and net amount, and both the back
 * button and the confirm button close the screen.
 */
package com.cybelio.tqccloud.ui.activity;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import com.cybelio.tqccloud.R;
import com.cybelio.tqccloud.bean.HistoryExtract;

import java.math.BigDecimal;

public class ExtractDetailActivity extends AppCompatActivity implements View.OnClickListener {


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // If the "extractRecord" extra is missing, this is null and the first access below throws.
        HistoryExtract extract = (HistoryExtract) getIntent().getSerializableExtra("extractRecord");
        setContentView(R.layout.activity_gamecenter_extract_detail);
        findViewById(R.id.normal_back).setOnClickListener(this);
        TextView title = findViewById(R.id.gamecenter_title);
        title.setText(R.string.gamecenter_extract_detail);
        findViewById(R.id.extract_isee).setOnClickListener(this);

        TextView extractNum = findViewById(R.id.tv_extract_num);
        TextView extractTime = findViewById(R.id.extract_time);
        TextView extractState = findViewById(R.id.extract_state);
        TextView extractAddress = findViewById(R.id.extract_scoreAccount);
        TextView feeRage = findViewById(R.id.tv_feeRage);
        TextView feeFee = findViewById(R.id.tv_transferFee);
        TextView trueNum = findViewById(R.id.tv_realTqcNumber);
        // The rate is a fraction turned into a percentage, for example "0.07" shows as 7%. A
        // missing or non-numeric rate throws here.
        feeRage.setText(new BigDecimal(extract.getFeeRage()).movePointRight(2).toPlainString()+"%");
        // The fee and the real amount are shown as the record gives them, with no formatting.
        feeFee.setText(extract.getTransferFee());
        trueNum.setText(extract.getRealTqcNumber());

        extractTime.setText(extract.getGrantData());
        // Status "0" shows in progress and "1" shows success. Anything else, including null, shows
        // unknown, and calling equals on the literal keeps a null status from throwing.
        if("0".equals(extract.getStatus())){
            extractState.setText(R.string.ing_state);
        }else if("1".equals(extract.getStatus())){
            extractState.setText(R.string.success_state);
        }else{
            extractState.setText(R.string.unknown_state);
        }
        extractNum.setText(extract.getTqcNumber());
        extractAddress.setText(extract.getPackAddress());
    }

    @Override
    public void onClick(View v) {
        // Both buttons just finish the activity.
        switch (v.getId()){
            case R.id.extract_isee:
                finish();
                break;
            case R.id.normal_back:
                finish();
                break;
        }
    }
    
}
