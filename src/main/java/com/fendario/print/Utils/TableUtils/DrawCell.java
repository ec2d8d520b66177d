/*
 * Lays out one table cell's text with StaticLayout and draws it, inside a border, onto a Canvas. A
 * caller builds the cell from text and width and applies the setters. It must then call
 * initOuterWidth, which builds the layout and computes the height, before it reads getCellHeight
 * or draws. A row height set later lets the border cover the whole row while the text stays at the
 * padded top-left corner.
 */
package com.fendario.print.Utils.TableUtils;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

public class DrawCell implements IDrawCell {

    private String text;
    private int cellWidth;
    private int cellHeight;
    /**
     * Height of the whole row. The border is drawn with this, not cellHeight, so that cells in one
     * row share a height.
     */
    private int rowHeight;
    private int lineSize;
    private int paddingLeftRight;
    private int paddingTopBottom;
    private int textSize;
    private int spacingAdd;
    private boolean newRow;
    private Paint.Align align = Paint.Align.LEFT;
    private Typeface typeface = Typeface.DEFAULT;
    private StaticLayout layout;

    public DrawCell(String text, int cellWidth) {
        this.text = text;
        this.cellWidth = cellWidth;
    }

    public void setPaddingLeftRight(int padding) {
        this.paddingLeftRight = padding;
    }

    public void setPaddingTopBottom(int padding) {
        this.paddingTopBottom = padding;
    }

    public void setTextSize(int size) {
        this.textSize = size;
    }

    public void setHorizontalAlign(Paint.Align align) {
        this.align = align;
    }

    public void setNewRow(boolean newRow) {
        this.newRow = newRow;
    }

    public void setTypeface(Typeface typeface) {
        this.typeface = typeface;
    }

    public void setSpacingAdd(int spacingAdd) {
        this.spacingAdd = spacingAdd;
    }

    /*
    * 在去掉左右边距的宽度内排版文字，格子高度 = 文字高度 + 上下边距
    * */
    public void initOuterWidth() {
        TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.BLACK);
        paint.setTextSize(textSize);
        paint.setTypeface(typeface);
        Layout.Alignment alignment = Layout.Alignment.ALIGN_NORMAL;
        if (align == Paint.Align.CENTER) {
            alignment = Layout.Alignment.ALIGN_CENTER;
        } else if (align == Paint.Align.RIGHT) {
            alignment = Layout.Alignment.ALIGN_OPPOSITE;
        }
        // The wrap width leaves out both side paddings, so cellWidth 200 with padding 10 wraps
        // text at 180 pixels. The factor 1f keeps normal line spacing, and spacingAdd adds extra
        // pixels between lines.
        layout = new StaticLayout(text, paint, cellWidth - 2 * paddingLeftRight, alignment, 1f, spacingAdd, false);
        // Example: a text block 40 pixels tall with paddingTopBottom 5 gives cellHeight 50.
        cellHeight = layout.getHeight() + 2 * paddingTopBottom;
    }

    @Override
    public int getCellWidth() {
        return cellWidth;
    }

    @Override
    public int getCellHeight() {
        return cellHeight;
    }

    @Override
    public void setRowHeight(int height) {
        this.rowHeight = height;
    }

    @Override
    public void setCellLineSize(int size) {
        this.lineSize = size;
    }

    @Override
    public boolean isNewRow() {
        return newRow;
    }

    @Override
    public void drawCellOnCanvas(Canvas canvas, int startx, int starty) {
        Paint border = new Paint();
        border.setColor(Color.BLACK);
        border.setStyle(Paint.Style.STROKE);
        border.setStrokeWidth(lineSize);
        // rowHeight stays 0 until setRowHeight is called, so the border has no height before that.
        canvas.drawRect(startx, starty, startx + cellWidth, starty + rowHeight, border);
        // save and restore wrap the translate, so the canvas origin returns to where it was before
        // this cell was drawn.
        canvas.save();
        canvas.translate(startx + paddingLeftRight, starty + paddingTopBottom);
        // layout is null until initOuterWidth has run, so drawing before that call throws.
        layout.draw(canvas);
        canvas.restore();
    }
}
