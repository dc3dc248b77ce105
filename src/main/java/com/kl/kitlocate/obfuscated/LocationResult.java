package com.kl.kitlocate.obfuscated;

/**
 * The result of one communication session: its code, whether the service may work (success),
 * whether the server answered (recent) and whether it settled the request (complete).
 */
public class LocationResult {

    private ResultCode code;
    private boolean success;
    private boolean recent;
    private boolean complete;

    /**
     * Starts from the service's current readiness.
     */
    public LocationResult(final ResultCode code, final boolean success) {
        this.code = code;
        this.success = success;
    }

    /**
     * An outcome that does not settle the service's state: it can take the readiness away but
     * never grants it.
     */
    public void setResult(final ResultCode code, final boolean success, final boolean recent) {
        this.code = code;
        this.success = this.success && success;
        this.recent = recent;
    }

    /**
     * The server's verdict, which sets the readiness.
     */
    public void setResultExtended(final ResultCode code, final boolean success, final boolean recent, final boolean complete) {
        this.code = code;
        this.success = success;
        this.recent = recent;
        this.complete = complete;
    }

    public boolean isSuccess() {
        return success;
    }

    public boolean isRecent() {
        return recent;
    }

    public boolean isComplete() {
        return complete;
    }

    public ResultCode getFlagState() {
        return code;
    }
}
