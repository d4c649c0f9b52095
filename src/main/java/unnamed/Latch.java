package unnamed;

// thread-safe flag; subclasses may refine isSet
public abstract class Latch {
    private boolean set;
    public Latch() { 
    	this.set = false;
    }
    public final synchronized boolean trySet() { 
    	return (set) ? false : (set = true); 
    }
    public synchronized boolean isSet() { 
    	return set; 
    }
    public final synchronized boolean tryClear() { 
    	return (set) ? (!(set = false)) : false; 
    }
    // clears the latch, so a loop that checks it stops and drops its result
    public final boolean stop() { 
    	tryClear();
    	return !isSet(); 
    }
}
