/*
 * Outlined rectangle block; its constructor sets type to Rect, which marks the block's kind for
 * printing code.
 */
package cn.com.ixvodor.extapi.model;

import cn.com.ixvodor.extapi.universal.WwCommon;

/**
 * 矩形框块：thinkness 为边框线宽（毫米）
 */
public class RectBlock extends Block {
    public float width;
    public float height;
    public float thinkness;

    public RectBlock() {
        this.type = WwCommon.BlockType.Rect;
    }
}
