package com.android.volley.image;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

/**
 * Subclasses must implement loadFinish. The default handlers simply set the given drawable on the
 * view.
 */
public abstract class ResultImageLoadListener {
    /**
     * 图片资源加载完成
     * @param imageView 要显示的imageview控件
     * */
    public abstract void loadFinish(ImageView imageView, Bitmap drawable);

    /**
     * 资源加载默认
     * @param imageView 要显示的imageview控件
     * @param defauldrawable 加载的默认图片
     * */
    public void loadDefeault(ImageView imageView, Drawable defauldrawable){
        // A null view is silently ignored.
        if(imageView != null)
            imageView.setImageDrawable(defauldrawable);
    }

    /**
     * 资源加载错误时图片的显示
     * @param imageView 要显示的imageView控件
     * @param defauldrawable 加载的默认图片
     * */
    public void loadError(ImageView imageView, Drawable defauldrawable){
        if(imageView != null)
            imageView.setImageDrawable(defauldrawable);
    }
}
