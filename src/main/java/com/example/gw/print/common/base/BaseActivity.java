/*
 * Base activity whose own layout supplies a title bar and a content area. onCreate inflates the
 * base layout and wraps the bar, and subclasses then place their page in the content area with
 * setLayout. It also keeps one progress dialog, created on first use and reused afterwards.
 */
package com.example.gw.print.common.base;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;

import com.example.gw.print.R;

/**
 * 页面基类：标题栏 + 内容区，加载提示框
 */
public class BaseActivity extends AppCompatActivity {

    private NbBar nbBar;
    private ProgressDialog loading;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // base_activity must contain the nbBar and baseContent views, which the next line and
        // setLayout look up.
        setContentView(R.layout.base_activity);
        nbBar = new NbBar(findViewById(R.id.nbBar));
    }

    /** 把页面布局放入内容区 */
    public void setLayout(int layoutResID) {
        // Inflating with a root attaches the page to baseContent, so this call only works after
        // super.onCreate has set the base layout.
        getLayoutInflater().inflate(layoutResID, (ViewGroup) findViewById(R.id.baseContent));
    }

    public NbBar getNbBar() {
        return nbBar;
    }

    public Activity getActivity() {
        return this;
    }

    public void showLoading() {
        // The dialog is created on the first call and reused, so repeated calls show the same
        // dialog.
        if (loading == null) {
            loading = new ProgressDialog(this);
            loading.setMessage("加载中...");
        }
        loading.show();
    }

    public void hideLoading() {
        // Before the first showLoading there is no dialog, and this method does nothing.
        if (loading != null) {
            loading.dismiss();
        }
    }

    /** 标题栏 */
    public static class NbBar {
        private final View bar;

        NbBar(View bar) {
            this.bar = bar;
        }

        public void hide() {
            bar.setVisibility(View.GONE);
        }
    }
}
