/*
 * Holds mutable values for a table cell renderer and a list item: each has a width, height, X and
 * Y, and the cell also carries a column header and a row number. Each field has its own getter and
 * setter, which store and return the value as given, with no checks or derived values.
 */
package org.lordelio.toolkit.util;

public class ToolkitRenderingContext {
    /**
     * The int fields start at zero until set, so a zero can mean either an explicit zero or never
     * set.
     */
    private int tableCellRendererWidth;
    private int tableCellRendererHeight;
    private int tableCellRendererX;
    private int tableCellRendererY;
    /**
     * Stays null until setColumnHeader is called.
     */
    private String columnHeader;
    private int rowNumber;
    /**
     * List-item fields are kept apart from the table-cell ones, so setting one group never changes
     * the other.
     */
    private int listItemWidth;
    private int listItemHeight;
    private int listItemX;
    private int listItemY;

    public int getTableCellRendererWidth() {
        return tableCellRendererWidth;
    }

    public void setTableCellRendererWidth(int tableCellRendererWidth) {
        this.tableCellRendererWidth = tableCellRendererWidth;
    }

    public int getTableCellRendererHeight() {
        return tableCellRendererHeight;
    }

    public void setTableCellRendererHeight(int tableCellRendererHeight) {
        this.tableCellRendererHeight = tableCellRendererHeight;
    }

    public int getTableCellRendererX() {
        return tableCellRendererX;
    }

    public void setTableCellRendererX(int tableCellRendererX) {
        this.tableCellRendererX = tableCellRendererX;
    }

    public int getTableCellRendererY() {
        return tableCellRendererY;
    }

    public void setTableCellRendererY(int tableCellRendererY) {
        this.tableCellRendererY = tableCellRendererY;
    }

    public String getColumnHeader() {
        return columnHeader;
    }

    public void setColumnHeader(String columnHeader) {
        this.columnHeader = columnHeader;
    }

    public int getRowNumber() {
        return rowNumber;
    }

    public void setRowNumber(int rowNumber) {
        this.rowNumber = rowNumber;
    }

    public int getListItemWidth() {
        return listItemWidth;
    }

    public void setListItemWidth(int listItemWidth) {
        this.listItemWidth = listItemWidth;
    }

    public int getListItemHeight() {
        return listItemHeight;
    }

    public void setListItemHeight(int listItemHeight) {
        this.listItemHeight = listItemHeight;
    }

    public int getListItemX() {
        return listItemX;
    }

    public void setListItemX(int listItemX) {
        this.listItemX = listItemX;
    }

    public int getListItemY() {
        return listItemY;
    }

    /**
     * Overwrites the previous value without notifying anyone.
     */
    public void setListItemY(int listItemY) {
        this.listItemY = listItemY;
    }
}
