/*
 * Table cell contract: reports its size, accepts row height and line size, and draws itself at a
 * canvas position.
 */
package com.fendario.print.Utils.TableUtils;

import android.graphics.Canvas;

public interface IDrawCell {

    int getCellWidth();

    int getCellHeight();

    void setRowHeight(int height);

    void setCellLineSize(int size);

    boolean isNewRow();

    void drawCellOnCanvas(Canvas canvas , int startx , int starty) ;

}
