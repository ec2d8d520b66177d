package com.example.gw.print.ui;

import com.example.base.db.DBManager;
import com.example.gw.print.common.utils.ToastUtil;
import com.obbedor.rk3568.FendarioManager;
import com.obbedor.rk3568.IMode;

    class TBSWebViewActivityMethodClosure8 implements IMode.ConnectListener {
        final TBSWebViewActivity.method method;

        TBSWebViewActivityMethodClosure8(TBSWebViewActivity.method method)
        {
            this.method = method;
        }

        @Override
        public void onSuccess()
        {
            if ("1".equals(method.activity.reverse)) {
                ToastUtil.showShort("连接成功,正向打印");
            } else {
                ToastUtil.showShort("连接成功,反向打印");
            }
            DBManager.setOtherConfig("macAddr", FendarioManager.getInstance().getiMode().getDeviceId());
            DBManager.setOtherConfig("deviceName", FendarioManager.getInstance().getiMode().getDeviceName());
            method.activity.savePrintRecord(13);
        }

        @Override
        public void onFail()
        {
            ToastUtil.showShort("连接失败");
        }
    };
