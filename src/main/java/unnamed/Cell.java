/*
 * Holds one grid cell: its row, column and depth (all -1 unless the constructor sets them), four
 * copies each of a row and a column value, and links to four neighbouring cells that start null.
 */
package unnamed;

public final class Cell {

    public int rowIndex = -1;
    public int colIndex = -1;
    public int depth = -1;
    public int[] rowValues = new int[4];
    public int[] colValues = new int[4];
    public Cell north = null;
    public Cell south = null;
    public Cell east = null;
    public Cell west = null;

    public Cell(int rowIndex, int colIndex, int depth, int rowValue, int colValue) {
        this.rowIndex = rowIndex;
        this.colIndex = colIndex;
        this.depth = depth;
        // Every one of the four slots in both arrays gets the same value.
        for (int idx = 0; idx < 4; idx++) {
            this.rowValues[idx] = rowValue;
            this.colValues[idx] = colValue;
        }
    }

}
