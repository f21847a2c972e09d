/*
 * Holds three parallel four-entry int arrays: values, lows and highs.
 */
package oceans4;

public final class IntQuad {
    
    int [] values;
    
    int [] lows;
    
    int [] highs;
    
    public IntQuad(IntQuad copy) {
        
        lows = new int [4];
        highs = new int [4];
        values = new int [4];
        
        // Copies element by element into fresh arrays, so the copy shares no array with its
        // source, which must be non-null with at least four entries per array.
        for (int i = 0 ; i < 4 ; i++) {
            
            lows[i] = copy.lows[i];
            highs[i] = copy.highs[i];
            values[i] = copy.values[i];
        }
    }
    
    // default constructor
    public IntQuad () {
        
        lows = new int [4];
        highs = new int [4];
        values = new int [4];
    }
}
