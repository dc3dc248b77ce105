/*
 * Holds one success flag; the list constructor merges several results into one by logical AND.
 */
package com.kl.kitlocate.obfuscated;

import java.util.List;

public class BooleanResult extends EventResult
{
    private final boolean success;

    public boolean isSuccess() {
        return this.success;
    }
    
    /**
     * Elements must be BooleanResults or the cast throws; an empty list yields true, and the first
     * failure ends the loop.
     */
    public BooleanResult(List<EventResult> results) {
        boolean success = true;
        for(EventResult result : results) {
            if (!((BooleanResult)result).isSuccess()) {
                success = false;
                break;
            }
        }
        this.success = success;
    }
    
    public BooleanResult(boolean success) {
        this.success = success;
    }
   
}
