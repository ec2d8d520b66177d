package com.example.gw.print.ui;

import com.example.gw.print.common.utils.ToastUtil;
import com.obbedor.rk3568.IdCardUtil;

    class TBSWebViewActivityMethodClosure3x1 implements IdCardUtil.RecognizeListener {
        final TBSWebViewActivity$method$3 outer;

        TBSWebViewActivityMethodClosure3x1(TBSWebViewActivity$method$3 o)
        {
            outer = o;
        }

        @Override
        public void onSuccess(String result)
        {
            ToastUtil.showShort("成功!");
            // escape the value so it stays inside the JS string literal
            String escaped = result == null ? null : result.replace("\\", "\\\\").replace("'", "\\'")
                    .replace("\n", "\\n").replace("\r", "\\r");
            outer.method.activity.myWebView.loadUrl("javascript:getIdCard('" + escaped + "')");
        }
    };
