/*
 * Immutable record of a processed modification: its PIM type, change kind, number and luid, all
 * fixed at construction.
 */
package com.pellera.android.app;

/**
 * ModificationResult
 */
public class ModificationResult {
	private final PimType pimType;
	private final ModificationType type;
	private final int number;
	private final String luid;

	public ModificationResult(PimType pimType, ModificationType type, int number, String luid) {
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

}
