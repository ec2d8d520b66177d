/*
 * Solid line block with a width and a height; the constructor sets type to Line.
 */
package cn.com.ixvodor.extapi.model;

import cn.com.ixvodor.extapi.universal.WwCommon;

/**
 * 线条块：宽 x 高 的黑色实心条
 */
public class LineBlock extends Block {
    public float width;
    public float height;

    public LineBlock() {
        this.type = WwCommon.BlockType.Line;
    }
}
