/*
 * Lays out rows of delimited text in fixed-width columns, padding each cell with spaces. Overlong
 * cells are wrapped onto extra lines, and widths are measured with BluetoothUtils' character
 * length.
 */
package com.mellalix;

import com.mellalix.util.BluetoothUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 表格：header 为第一行，regex 分隔每行的单元格，columnWidths 为每列的字符宽度
 */
public class Table {

	private String regex;
	private int[] columnWidths;
	private List<String> rows = new ArrayList<String>();

	public Table(String header, String regex, int[] columnWidths) {
		this.regex = regex;
		this.columnWidths = columnWidths;
		rows.add(header);
	}

	public void addRow(String row) {
		rows.add(row);
	}

	public String getTableText() {
		StringBuilder text = new StringBuilder();
		for (String row : rows) {
			// String.split drops trailing empty cells. A row cannot have more cells than
			// columnWidths has entries, or indexing fails.
			String[] cells = row.split(regex);
			boolean more = true;
			// Each pass writes one line and leaves the overflow in cells; passes continue while
			// any cell still has text left.
			while (more) {
				more = false;
				for (int i = 0; i < cells.length; i++) {
					// With no widths given, each column is 8 wide.
					int width = columnWidths == null ? 8 : columnWidths[i];
					String cell = cells[i];
					cells[i] = "";
					// 超宽的单元格在下一行的同一列继续
					if (BluetoothUtils.getStringCharacterLength(cell) > width) {
						// At least one character is taken, so each pass shortens an overlong cell
						// and the loop ends.
						int sub = Math.max(BluetoothUtils.getSubLength(cell, width), 1);
						cells[i] = cell.substring(sub).trim();
						cell = cell.substring(0, sub);
						more |= cells[i].length() > 0;
					}
					text.append(cell);
					for (int n = BluetoothUtils.getStringCharacterLength(cell); n < width; n++) {
						text.append(' ');
					}
				}
				text.append('\n');
			}
		}
		return text.toString();
	}
}
