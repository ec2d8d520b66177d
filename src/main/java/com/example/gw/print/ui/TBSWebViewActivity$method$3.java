package com.example.gw.print.ui;

import com.obbedor.rk3568.IdCardUtil;

    class TBSWebViewActivity$method$3 implements Runnable {
        final TBSWebViewActivity.method method;

        TBSWebViewActivity$method$3(TBSWebViewActivity.method method)
        {
            this.method = method;
        }

        @Override
        public void run()
        {
            IdCardUtil.getInstance().autoRead(new TBSWebViewActivityMethodClosure3x1(this));
        }
    }
