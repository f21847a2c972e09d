/*
 * Holds three four-element int arrays, which the copy constructor fills element by element.
 */
package unnamed;

public final class QuadState {

    public int[] first = new int[4];
    public int[] second = new int[4];
    public int[] third = new int[4];

    public QuadState(){}

    /**
     * The copy owns its own arrays, and other must be non-null.
     */
    public QuadState(QuadState other){
        for (int idx = 0; idx < 4; idx++) {
            this.first[idx] = other.first[idx];
            this.second[idx] = other.second[idx];
            this.third[idx] = other.third[idx];
        }
    }

}
