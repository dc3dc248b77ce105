/*
 * Reads and edits int bitmasks through one lazily created shared instance, with each bit addressed
 * by its index, so bit 3 is mask 8.
 */
package com.kl.kitlocate.obfuscated;

public class BitFlags {

	private BitFlags(){
		
	}
	
	private static BitFlags instance = null;
	/**
	 * Synchronized so that two threads making the first call cannot each create an instance.
	 */
	public static synchronized BitFlags getInstance() {
		if (instance == null) {
			instance = new BitFlags();
		}
		return instance;
	}
	
	public boolean isBitSet(int value, int bit) {
		return (value & (1 << bit)) != 0;
	}
	
	private int setBit(int value, int bit) {
		return (value | (1 << bit));
	}
	
	public int assignBit(int value, int bit, boolean active) {
		// For example, assignBit(5, 1, true) gives 7, and assignBit(5, 0, false) gives 4.
		return active ? setBit(value, bit) : clearBit(value, bit);
	}
	
	
	public int setBits(int value, int[] bits) {
		for(int bit: bits) {
			value = assignBit(value, bit, true);
		}
		return value;
	}
	
	public int clearBit(int value, int bit) {
		return (value & ~(1 << bit));	
	}
	
	public int zero() {
		return 0;
	}
	
	public int combine(int flag1, int flag2) {
		return (flag1 | flag2);
	}
	
}
