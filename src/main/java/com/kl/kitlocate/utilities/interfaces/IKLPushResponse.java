package com.kl.kitlocate.utilities.interfaces;

import com.kl.kitlocate.KitLocateInterface;

/**
 * The response class that an app registers with its push registration.
 */
@KitLocateInterface
public interface IKLPushResponse extends IKLAbstractResponse {
}
