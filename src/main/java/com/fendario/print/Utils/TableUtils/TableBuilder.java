/*
 * Lays out text cells into a grid and renders them as one bitmap. Each addCell call builds a cell
 * from the current text size, typeface, alignment, spacing and padding, then adds its width to the
 * running row width. A cell flagged isNewRow closes its row, so it is the last cell in that row.
 * build then sizes the bitmap from the widest row and the summed row heights, and draws each cell
 * left to right, moving down a row after each closing cell.
 */
package com.fendario.print.Utils.TableUtils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;

import java.util.ArrayList;
import java.util.List;

public class TableBuilder {

    private List<IDrawCell> drawCellList = new ArrayList<IDrawCell>();
    private int tableWidth;
    private int backgroundColor = Color.WHITE;
    private int tableRowWidth = 0;
    private int textSize = 24;
    private Typeface typeface = Typeface.DEFAULT;
    private Paint.Align align = Paint.Align.LEFT;
    private int textSpacingAdd = 0;
    private int tableLineSize = 4;
    /**
     * Height of each row in order, filled by getHeight and read by index in build; every getHeight
     * call appends more entries.
     */
    private List<Integer> RowHeight = new ArrayList<Integer>();
    private int padding = 14 ;

    public TableBuilder setTextSize(int size) {
        this.textSize = size;
        return this;
    }

    public TableBuilder setTypeface(Typeface typeface) {
        this.typeface = typeface;
        return this;
    }

    /**
     * 0 is left, 1 is centre, 2 is right, and any other value falls back to left.
     */
    public TableBuilder setAlign(int type) {
        switch (type) {
            case 0:
                this.align = Paint.Align.LEFT;
                break;
            case 1:
                this.align = Paint.Align.CENTER;
                break;
            case 2:
                this.align = Paint.Align.RIGHT;
                break;
            default:
                this.align = Paint.Align.LEFT;
        }
        return this;
    }

    public TableBuilder addTextSpacing(int textSpacingAdd) {
        this.textSpacingAdd = textSpacingAdd;
        return this;
    }

    public TableBuilder setTableLineSize(int tableLineSize) {
        this.tableLineSize = tableLineSize;
        return this;
    }

    public TableBuilder addCell(String text, int cellWidth) {
        return addCell(text, cellWidth, false);
    }

    /*
    * @param text 要打印的文字, cellwidth 该格子宽度, isNewRow 是否换行
    * */
    public TableBuilder addCell(String text, int cellWidth, Boolean isNewRow) {
        DrawCell cell = new DrawCell(text, cellWidth);
        cell.setPaddingLeftRight(padding);
        cell.setPaddingTopBottom(padding);
        cell.setTextSize(textSize);
        cell.setHorizontalAlign(align);
        cell.setNewRow(isNewRow);
        cell.setTypeface(typeface);
        cell.setSpacingAdd(textSpacingAdd);
        cell.initOuterWidth();

        // The width is read only after every setting has been applied to the cell, then added to
        // the width of the current row.
        int cellwidth = cell.getCellWidth();
        boolean rownew = cell.isNewRow();
        getWidth(cellwidth, rownew);
        drawCellList.add(cell);
        return this;

    }

    /**
     * Each row takes the height of its tallest cell: heights 40, 60 (closing), 50 give rows of 60
     * and 50, for a total of 110.
     */
    public int getHeight() {
        int tablehight = 0;
        int rowHight = 0;

        for (IDrawCell cell : drawCellList) {
            if (rowHight < cell.getCellHeight()) {
                rowHight = cell.getCellHeight();
            }
            if (cell.isNewRow()) {
                RowHeight.add(rowHight);
                tablehight += rowHight;
                rowHight = 0;
            }
        }
        if (!drawCellList.isEmpty() && !drawCellList.get(drawCellList.size() - 1).isNewRow()) {
            RowHeight.add(rowHight);
            tablehight += rowHight;
        }
        return tablehight;
    }

    /**
     * With widths 100 and 150 (closing), then 300, tableWidth becomes 250 and 300 stays in
     * tableRowWidth, which build also checks.
     */
    public void getWidth(int cellwidth, boolean isNew) {
        tableRowWidth += cellwidth;
        if (isNew) {
            if (tableWidth < tableRowWidth) {
                tableWidth = tableRowWidth;
            }
            tableRowWidth = 0;
        }
    }

    public Bitmap build() {
        // One extra line width on each axis makes room for the outer border.
        Bitmap temp = Bitmap.createBitmap(Math.max(tableWidth, tableRowWidth) + tableLineSize, getHeight() + tableLineSize, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(temp);
        canvas.drawColor(backgroundColor);
        // Starting at half the line width, for example 2 for a line size of 4, keeps the first
        // border inside the bitmap.
        int startx = tableLineSize / 2;
        int starty = tableLineSize / 2;
        int RowCount = 0 ;

        for (IDrawCell cell : drawCellList) {
            cell.setCellLineSize(tableLineSize);
            cell.setRowHeight(RowHeight.get(RowCount));
            cell.drawCellOnCanvas(canvas, startx, starty);
            // Only a closing cell moves drawing to the next row's height.
            if (cell.isNewRow()) {
                startx = tableLineSize / 2;
                starty += RowHeight.get(RowCount++);
            }
            else {
                startx += cell.getCellWidth();
                starty += 0;
            }
        }

        return temp;
    }
}
