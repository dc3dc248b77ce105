package com.kl.kitlocate.services;

/**
 * Hosts the accelerometer modes (idle and motion); ServiceManager runs them as in
 * KLLocationService, and tells the two services apart by their class.
 */
public class KLAccelerometerService extends KLLocationService {
}
