package com.kl.kitlocate.utilities.interfaces;

import com.kl.kitlocate.KitLocateInterface;

/**
 * Callbacks for requests that report only success or failure by id.
 */
@KitLocateInterface
public interface IKLSuccessFailResponse extends IKLAbstractResponse {
    /**
     * Called by KitLocate when the request succeeds
     */
    @KitLocateInterface
    void success(final int requestId);

    /**
     * Called by KitLocate when the request fails
     */
    @KitLocateInterface
    void fail(final int requestId);
}
