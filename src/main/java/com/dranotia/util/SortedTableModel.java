package com.dranotia.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.swing.table.AbstractTableModel;

/**
 * A table model of row objects kept sorted by one column. Each cell's value is its row object;
 * the subclass gives the value a row is sorted by in a column. update(row) puts a changed row
 * back in its place and repaints it.
 */
public abstract class SortedTableModel extends AbstractTableModel {
    private final List _rows = new ArrayList();
    private final String[] _columnNames;
    private int _sortColumn = 0;
    private boolean _ascending = true;

    public SortedTableModel(String[] columnNames) {
        _columnNames = columnNames;
    }

    /** The value the row is sorted by in the column. */
    protected abstract Object getSortValue(Object row, int column);

    public int getRowCount() {
        return _rows.size();
    }

    public int getColumnCount() {
        return _columnNames.length;
    }

    public String getColumnName(int column) {
        return _columnNames[column];
    }

    public Object getValueAt(int row, int column) {
        return _rows.get(row);
    }

    public Object getRow(int row) {
        return _rows.get(row);
    }

    public void addRow(Object row) {
        _rows.add(row);
        sort();
    }

    /** Sorts by the column; sorting again by the same column reverses the order. */
    public void sortBy(int column) {
        _ascending = column == _sortColumn ? !_ascending : true;
        _sortColumn = column;
        sort();
    }

    /** The row has changed: it is put back in its place and repainted. */
    public void update(Object row) {
        int before = _rows.indexOf(row);
        if (before == -1)
            return;
        List old = new ArrayList(_rows);
        order();
        if (old.equals(_rows))
            fireTableRowsUpdated(before, before);
        else
            fireTableDataChanged();
    }

    private void sort() {
        order();
        fireTableDataChanged();
    }

    private void order() {
        Collections.sort(_rows, new Comparator() {
            public int compare(Object a, Object b) {
                int c = SortedLinkedList.compareItems(getSortValue(a, _sortColumn), getSortValue(b, _sortColumn));
                return _ascending ? c : -c;
            }
        });
    }
}
