/*
 * Base for label content blocks, holding position, block type and rotation, with rotation
 * defaulting to Oritention0.
 */
package cn.com.ixvodor.extapi.model;

import cn.com.ixvodor.extapi.universal.WwCommon;

/**
 * 标签内容块（坐标单位：毫米，以标签左上角为原点）
 */
public abstract class Block implements Cloneable {
    public float x;
    public float y;
    public WwCommon.BlockType type;
    public WwCommon.Oritention oritention = WwCommon.Oritention.Oritention0;
}
