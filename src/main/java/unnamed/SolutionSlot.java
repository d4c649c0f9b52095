/*
 * Latch that starts set, keeps only the first result passed to setResult and clears itself then,
 * so searches polling isSet stop; a non-null gate latch must also be set.
 */
package unnamed;

// latch that keeps the first reported result and clears itself when it arrives
public final class SolutionSlot extends Latch {
    private int cellCount;
    public GameSnapshot result;
    private Latch gate;
    
    public SolutionSlot( int initCells ) { 
    	super();
    	this.gate = null;
    	this.cellCount = initCells;
    	this.result = null;
    	this.trySet();
    }
    
    public final void setResult( int kind, int firstCell, int secondCell, int thirdCell, boolean black ) {
    	if (this.result==null) {
    		this.tryClear();
    		this.result = new GameSnapshot(kind, cellCount, firstCell, secondCell, thirdCell, black);
    	}
    }

    /**
     * False once a result arrived, or whenever gate is non-null and clear.
     */
    public final synchronized boolean isSet() {
    	boolean rv = (this.gate==null || this.gate.isSet());
    	return (rv) ? super.isSet() : false;
    }
}
