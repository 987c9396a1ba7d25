/*
 * Hands out ids from an atomic counter, starting at 1 and increasing by one on each call, through
 * a shared static instance.
 */
package pt.elsif.awvendedor;

import java.util.concurrent.atomic.AtomicInteger;

public class ViewID {
    private static ViewID INSTANCE = new ViewID();
    private AtomicInteger seq;
    
    /**
     * Each instance built directly has its own counter starting at zero, separate from the one
     * getInstance returns.
     */
    public ViewID() {
        seq = new AtomicInteger(0);
    }
    
    public int getUniqueId() {
        return seq.incrementAndGet();
    }

    public static ViewID getInstance() {
        return INSTANCE;
    }
}
