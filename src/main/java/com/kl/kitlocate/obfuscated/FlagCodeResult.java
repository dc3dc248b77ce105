package com.kl.kitlocate.obfuscated;

import java.util.List;

/**
 * Result of a service event carrying a success flag and a code.
 */
public class FlagCodeResult extends EventResult
{
    private final boolean isSuccess;
    private final int code;

    public boolean isSuccess() {
        return this.isSuccess;
    }

    public int getCode() {
        return this.code;
    }

    /**
     * Merge operation: Success: Logical AND. Code: the code of the first failed result, otherwise the last value
     * which does not equal 0, or 0 if none exists.
     * 
     * @param results
     */
    public FlagCodeResult(List<EventResult> results) {
        int code = 0;
        int newCode;
        boolean success = true;
        for (EventResult result : results) {
            // Every element must be a FlagCodeResult, or this throws ClassCastException.
            // (ok,3),(ok,0),(fail,7),(ok,9) gives false and 7. (ok,3),(ok,0) gives true and 3. An
            // empty list gives true and 0.
            FlagCodeResult tmpResult = (FlagCodeResult) result;
            newCode = tmpResult.getCode();
            if (!tmpResult.isSuccess()) {
                success = false;
                code = newCode;
                break;
            } else {
                if (newCode != 0) {
                    code = newCode;
                }
            }
        }
        this.code = code;
        this.isSuccess = success;
    }

    public FlagCodeResult(boolean isSuccess, int code) {
        this.isSuccess = isSuccess;
        this.code = code;
    }
}
