package com.example.gw.print.ui;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;

    class TBSWebViewActivityMethodClosure9 extends SimpleTarget<Bitmap> {
        final TBSWebViewActivity.method method;

        TBSWebViewActivityMethodClosure9(TBSWebViewActivity.method method)
        {
            this.method = method;
        }

        @Override
        public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> intoAnimation)
        {
            method.activity.printPatrol(resource);
        }

        @Override
        public void onLoadFailed(Exception e, Drawable errorDrawable)
        {
            method.activity.printPatrol(null);
        }
    };
