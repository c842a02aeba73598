/*
 * Base for one pending change to a PIM item, turned into an immutable ModificationResult for
 * reporting.
 */
package com.pellera.android.app;

public abstract class Modification {
	private final PimType pimType;
	private final ModificationType type;
	/**
	 * Unlike pimType and type, number and luid can change after construction. The result methods
	 * copy whatever values they hold at call time.
	 */
	private int number;
	private String luid;

	public Modification(PimType pimType, ModificationType type, int number, String luid) {
		this.pimType = pimType;
		this.type = type;
		this.number = number;
		this.luid = luid;
	}

	public final String getLuid() {
		return luid;
	}

	public final int getNumber() {
		return number;
	}

	public final PimType getPimType() {
		return pimType;
	}

	public final ModificationType getType() {
		return type;
	}


	public final void setLuid(String s) {
		this.luid = s;
	}


	public final void setNumber(int i) {
		this.number = i;
	}

	/**
	 * Not final, so a subclass may build its result differently; this default copies the current
	 * number and luid.
	 */
	public ModificationResult toResult() {
		return new ModificationResult(pimType, type, number, luid);
	}

	/**
	 * Puts nluid in the result but leaves this object's own luid unchanged, so a later toResult
	 * still reports the old one.
	 */
	public final ModificationResult toResultWithLuid(String nluid) {
		return new ModificationResult(pimType, type, number, nluid);
	}
}
