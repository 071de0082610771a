/*
 * Holds a block id, a slice id and an upload-over flag as plain mutable fields, read and written
 * only through getters and setters.
 */
package com.pingan.iobs.sdk.model;

public class Context {
		/**
		 * The block id.
		 */
		private int blockId;
		/**
		 * The slice id. 
		 */
		private int sliceId;
		/**
		 * The upload over status.
		 */
		private boolean isUploadOver; 
	
	/**
	 * Leaves isUploadOver at Java's default of false, so only the three-argument constructor or
	 * setUploadOver can set it.
	 */
	public Context(int blockId, int sliceId) {
		this.blockId = blockId;
		this.sliceId = sliceId;
	}

	public Context(int blockId, int sliceId, boolean isUploadOver) {
		this.blockId = blockId;
		this.sliceId = sliceId;
		this.isUploadOver = isUploadOver;
	}

	public int getBlockId() {
		return blockId;
	}

	public void setBlockId(int blockId) {
		this.blockId = blockId;
	}

	public int getSliceId() {
		return sliceId;
	}

	public void setSliceId(int sliceId) {
		this.sliceId = sliceId;
	}

	public boolean isUploadOver() {
		return isUploadOver;
	}

	public void setUploadOver(boolean isUploadOver) {
		this.isUploadOver = isUploadOver;
	}
	
}
