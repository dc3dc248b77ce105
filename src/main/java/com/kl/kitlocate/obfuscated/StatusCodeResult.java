package com.kl.kitlocate.obfuscated;

import java.util.List;

public final class StatusCodeResult extends EventResult
{
    private final boolean success;

    private final int code;

    public boolean isSuccess() {
        return this.success;
    }

    public int getCode() {
        return this.code;
    }

    public StatusCodeResult(boolean success, int code) {
        this.success = success;
        this.code = code;
    }

    /**
     * Merge operation: Success: Logical AND. Code: the code of the first failed result, otherwise the last value
     * which does not equal 0, or 0 if none exists.
     * 
     * @param results
     */
    public StatusCodeResult(List<EventResult> results) {
        int code = 0;
        int newCode;
        boolean success = true;
        for (EventResult result : results) {
            // Elements of any other type throw ClassCastException. (ok,5),(fail,2),(fail,8) gives
            // false and 2. (ok,0),(ok,4),(ok,0) gives true and 4.
            StatusCodeResult tmpResult = (StatusCodeResult) result;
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
        this.success = success;
    }
}
