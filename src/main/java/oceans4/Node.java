/*
 * A grid cell with a slot number, row and column, four values and four weights, and links to four
 * neighbouring nodes.
 */
package oceans4;

public final class Node {
    
    int slot;
    int row, column;
    int[] values;
    int[] weights;
    
    Node west, south, north, east;
    
    public Node (int slot, int row, int col, int value, int weight) {
        
        this.slot = slot;
        
        this.row = row;
        this.column = col;
        
        values = new int [4];
        weights = new int [4];
        
        // Every entry starts with the same given value and weight.
        for (int i = 0 ; i < 4 ; i++) {
            
            values[i] = value;
            weights[i] = weight;
        }
        
        north = east = south = west = null;
    }
}
