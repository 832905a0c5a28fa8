/*
 * Wraps each tab fragment's content in a StateLayout that onCreateView builds once and returns on
 * every later call. The layout calls back into the subclass through loadData to fetch data and
 * createView to build the content view, and a subclass can call refreshView to set a new root view
 * as the layout's success view.
 */
package com.cybelio.tqccloud.ui.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cybelio.tqccloud.base.GameCenterApplication;
import com.cybelio.tqccloud.base.StateLayout;
import com.cybelio.tqccloud.callback.ResultCallback;
import com.cybelio.tqccloud.utils.Logger;

public abstract class BaseFragment extends Fragment implements View.OnClickListener  {
    /**
     * Null until the first onCreateView, then kept and returned again on later calls.
     */
    protected StateLayout contentPage ;

    public abstract View createView();

    /**
     * Does nothing before onCreateView has made the wrapper.
     */
    protected void refreshView(View rootview) {
        Logger.d("BaseFragment refreshView contentPage == "+ contentPage);
        if(contentPage!=null){
            contentPage.setSuccessView(rootview);
        }
    }
    public abstract void loadData(ResultCallback callback);
    @Override public void onClick(View view) {}

    @Override
    public @Nullable View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        if(contentPage == null){
            contentPage = new StateLayout(GameCenterApplication.context) {
                @Override
                public void requestData(ResultCallback callback) {
                    loadData(callback);
                }
                @Override
                public View getSuccessView() {
                    return createView();
                }
            };
        }

        return contentPage;
    }
}
