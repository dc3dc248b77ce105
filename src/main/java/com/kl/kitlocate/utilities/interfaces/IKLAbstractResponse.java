package com.kl.kitlocate.utilities.interfaces;

import com.kl.kitlocate.KitLocateInterface;

/**
 * The common type of the response classes that an app registers. KitLocate creates a registered
 * class for each event, so it needs a public constructor without arguments.
 */
@KitLocateInterface
public interface IKLAbstractResponse {
}
