/*
 * Image block holding the image, a context for looking it up and the target size; the constructor
 * sets type to Graphic.
 */
package cn.com.ixvodor.extapi.model;

import android.content.Context;

import cn.com.ixvodor.extapi.universal.WwCommon;

/**
 * 图片块：graphic 为 Bitmap，或 assets/drawable 中的图片名；宽高 <= 0 时使用图片原尺寸
 */
public class GraphicBlock extends Block {
    public Context context;
    public float width;
    public float height;
    public Object graphic;

    public GraphicBlock() {
        this.type = WwCommon.BlockType.Graphic;
    }
}
