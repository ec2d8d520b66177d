package com.ixvodor.wewinprinter_utils;

import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;

//刷新Dialog
class IxvodorPrinterAsyncProgressDialogRefreshClassClosure3 implements Runnable {
	final ixvodorPrinterAsyncProgress.DialogRefreshClass dialogRefresh;
	
	IxvodorPrinterAsyncProgressDialogRefreshClassClosure3(ixvodorPrinterAsyncProgress.DialogRefreshClass d){
		dialogRefresh=d;
	}
	@Override
	public void run() {
		try {
			if (dialogRefresh.titleView != null && !ixvodorPrinterAsyncProgress.showTitle.equals(dialogRefresh.titleView.getText().toString())) {
				dialogRefresh.titleView.setText(ixvodorPrinterAsyncProgress.showTitle);
			}
			if (dialogRefresh.contentView != null && !ixvodorPrinterAsyncProgress.showMessage.equals(dialogRefresh.contentView.getText().toString())) {
				dialogRefresh.contentView.setText(ixvodorPrinterAsyncProgress.showMessage);
				if (ixvodorPrinterAsyncProgress.showMessage.isEmpty()) {
					dialogRefresh.contentView.setVisibility(View.GONE);
				} else {
					dialogRefresh.contentView.setVisibility(View.VISIBLE);
					//自动对齐显示
					LayoutParams lp =  (LayoutParams) dialogRefresh.contentLayout.getLayoutParams();
					if (dialogRefresh.contentView.getPaint().measureText(ixvodorPrinterAsyncProgress.showMessage) <= (dialogRefresh.contentLayout.getMeasuredWidth()-lp.leftMargin-lp.rightMargin)){
						dialogRefresh.contentView.setGravity(Gravity.CENTER);
					}
					else{
						dialogRefresh.contentView.setGravity(Gravity.START);
					}
				}
			}
			if (dialogRefresh.remarkView != null && !dialogRefresh.remarkView.getText().toString().equals(ixvodorPrinterAsyncProgress.showRemark)) {
				dialogRefresh.remarkView.setText(ixvodorPrinterAsyncProgress.showRemark);
				//判断长度确定在新行中显示还是在旧行中显示
				float messageLength=0;
				float remarkLength=0;
				if (ixvodorPrinterAsyncProgress.showMessage != null && !ixvodorPrinterAsyncProgress.showMessage.isEmpty()) {
					messageLength=dialogRefresh.contentView.getPaint().measureText(ixvodorPrinterAsyncProgress.showMessage);
				}
				if (ixvodorPrinterAsyncProgress.showRemark != null && !ixvodorPrinterAsyncProgress.showRemark.isEmpty()) {
					dialogRefresh.remarkView.setVisibility(View.VISIBLE);
					remarkLength=dialogRefresh.remarkView.getPaint().measureText(ixvodorPrinterAsyncProgress.showRemark);
				} else {
					dialogRefresh.remarkView.setVisibility(View.GONE);
				}
				LayoutParams lp =  (LayoutParams) dialogRefresh.contentLayout.getLayoutParams();
				if ((messageLength+remarkLength) <= (dialogRefresh.contentLayout.getMeasuredWidth()-lp.leftMargin-lp.rightMargin)){
					dialogRefresh.contentLayout.setOrientation(LinearLayout.HORIZONTAL);
					dialogRefresh.remarkView.setPadding(20,0,0,0);
				}
				else{
					dialogRefresh.contentLayout.setOrientation(LinearLayout.VERTICAL);
					dialogRefresh.remarkView.setPadding(0,20,0,0);
				}
			}
			if (dialogRefresh.introView != null && !dialogRefresh.introView.getText().toString().equals(ixvodorPrinterAsyncProgress.showIntro)) {
				dialogRefresh.introView.setText(ixvodorPrinterAsyncProgress.showIntro);
				LayoutParams lp =  (LayoutParams) dialogRefresh.contentLayout.getLayoutParams();
				if (ixvodorPrinterAsyncProgress.showIntro != null && !ixvodorPrinterAsyncProgress.showIntro.isEmpty()) {
					dialogRefresh.introView.setVisibility(View.VISIBLE);
					//自动对齐显示
					int textWidth = dialogRefresh.contentLayout.getMeasuredWidth()-lp.leftMargin-lp.rightMargin;
					if (dialogRefresh.introView.getPaint().measureText(ixvodorPrinterAsyncProgress.showIntro) <= textWidth){
						dialogRefresh.introView.setGravity(Gravity.CENTER);
					}
					else{
						dialogRefresh.introView.setGravity(Gravity.START);
					}
					lp.bottomMargin = 0;
					dialogRefresh.contentLayout.setLayoutParams(lp);
				} else {
					dialogRefresh.introView.setVisibility(View.GONE);
					lp.bottomMargin = Math.round(ixvodorPrinterAsyncProgress.getScreenWidth(dialogRefresh.mContext)*0.1f);
					dialogRefresh.contentLayout.setLayoutParams(lp);
				}
			}
		} catch (Exception e) {
			System.out.println("显示进度框信息异常，原因：" + e.getMessage());
		}
	}
}
