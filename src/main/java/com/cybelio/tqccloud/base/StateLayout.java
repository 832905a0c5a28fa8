/*
 * Frame layout that stacks four full-size pages (loading, empty, error and success) and shows
 * exactly one, chosen by a single state value. Construction inflates the first three, takes the
 * success page from getSuccessView, then calls updateState and loadData. loadData hands
 * requestData a callback whose result resolveState maps to a new state. The error page's reload
 * button goes back to loading and retries after a delay, and setSuccessView can swap in another
 * success page later.
 */
package com.cybelio.tqccloud.base;

import android.content.Context;
import android.os.SystemClock;
import android.support.annotation.AttrRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

import com.cybelio.tqccloud.R;
import com.cybelio.tqccloud.callback.ResultCallback;
import com.cybelio.tqccloud.utils.CommonUtils;
import com.cybelio.tqccloud.utils.ToastUtils;

import java.util.List;

public abstract class StateLayout extends FrameLayout {
    static int mode = 1;
    private View successView;

    /**
     * These are compile-time constants because they are final with constant initializers, which
     * lets updateState use them as case labels.
     */
    private final int loadingState = 0;
    private final int emptyState = 1;
    private final int errorState = 2;
    private final int successState = 3;
    private int state = loadingState;
    private View loadingView;
    private View emptyView;
    private View errorView;


    public StateLayout(@NonNull Context context) {
        this(context, null);
    }

    public StateLayout(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * initViews runs inside this constructor, so getSuccessView and requestData are called before
     * any subclass field initializer or constructor body runs; subclass fields they read still
     * hold default values.
     */
    public StateLayout(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    //在回调中处理结果和状态之间的关联。
    private int resolveState(Object resultData) {
        // A null result gives error and a List of size 0 gives empty. A List of size 3 gives
        // success, as does any other non-null object, such as a String.
        if (resultData != null) {
            if (resultData instanceof List) {
                List list = (List) resultData;
                if (list.size() == 0) {
                    return emptyState;
                } else {
                    return successState;
                }
            }
        } else {
            return errorState;
        }
        return successState;
    }

    private void initViews() {
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        if (loadingView == null) {
            loadingView = View.inflate(getContext(), R.layout.page_loading, null);
        }
        // Pages are added in the order loading, empty, error, success, each matching the parent's
        // size, so they overlap and visibility alone decides which is seen.
        addView(loadingView, layoutParams);

        if (emptyView == null) {
            emptyView = View.inflate(getContext(), R.layout.page_empty, null);
        }
        addView(emptyView, layoutParams);

        if (errorView == null) {
            errorView = View.inflate(getContext(), R.layout.page_error, null);
            Button reloadBtn = errorView.findViewById(R.id.btn_reload);
            reloadBtn.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    //先改变界面状态到loading界面。然后重新请求数据
                    ToastUtils.showToast(CommonUtils.getResString(R.string.gamecenter_reconnect));
                    // Showing loading at once gives immediate feedback; the worker thread then
                    // sleeps 2000 ms and posts loadData back, so this retry starts requestData on
                    // the UI thread.
                    state = loadingState;
                    updateState();
                    new Thread() {
                        @Override
                        public void run() {
                            super.run();
                            SystemClock.sleep(2000);
                            CommonUtils.runOnUIThread(new Runnable() {
                                @Override
                                public void run() {
                                    loadData();
                                }
                            });
                        }
                    }.start();
                }
            });
        }
        addView(errorView, layoutParams);

        if (successView == null) {
            successView = getSuccessView();
        }
        // A subclass returning null fails construction here, since updateState would otherwise
        // dereference a null view.
        if (successView == null) {
            throw new IllegalArgumentException("getSuccessView is not implements");
        }
        addView(successView, layoutParams);

        //根据不同的状态而显示不同的界面
        updateState();
        //加载数据
        loadData();
    }

    private void loadData() {
        // The callback changes view visibility, so requestData must deliver onResult on the UI
        // thread; each result replaces the state outright.
        requestData(new ResultCallback() {
            @Override
            public void onResult(Object o) {
                //根据结果变化状态
                state = resolveState(o);

                //更新状态将状态和视图关联起来
                updateState();
            }
        });
    }

    private void updateState() {
        // All pages are hidden first with INVISIBLE, which keeps their layout, and then only the
        // page for the current state is shown.
        loadingView.setVisibility(INVISIBLE);
        emptyView.setVisibility(INVISIBLE);
        errorView.setVisibility(INVISIBLE);
        successView.setVisibility(INVISIBLE);
        switch (state) {
            case loadingState:
                loadingView.setVisibility(VISIBLE);
                break;
            case emptyState:
                emptyView.setVisibility(View.VISIBLE);
                break;
            case errorState:
                errorView.setVisibility(VISIBLE);
                break;
            case successState:
                successView.setVisibility(VISIBLE);
                break;
        }
    }

    //请求数据
    public abstract void requestData(ResultCallback callback);

    //创建成功视图
    public abstract View getSuccessView();

    /**
     * The previous success view is removed, and the new one is added as a child; it must not have
     * another parent, or addView throws. From then on updateState toggles this view.
     */
    public void setSuccessView(View successView) {
        // Setting success before updateState shows the new page whether loading, empty or error
        // was showing.
        state = successState;
        removeView(this.successView);
        this.successView = null;
        this.successView = successView;
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        addView(this.successView, layoutParams);
        updateState();
    }
}
