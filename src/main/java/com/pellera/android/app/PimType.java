/*
 * Kinds of synced data, plus conversions from MediaType and from strings through a single
 * Companion instance.
 */
package com.pellera.android.app;

/**
 * PimType
 */
public enum PimType {
	contact, sms, photo, video, phonecall;

	public static final class Companion {

		/**
		 * Mirrors MediaType.toPimType: photo and video map, audio and file give null, and null
		 * throws NullPointerException.
		 */
		public PimType fromMediaType(MediaType t) {
			return switch (t) {
				case photo -> PimType.photo;
				case video -> PimType.video;
				default -> null;
			};
		}

		/**
		 * Exact, case-sensitive match on constant names; unknown text gives null. A static twin
		 * exists only for fromMediaType, so callers reach this through Companion.
		 */
		public PimType fromString(String s) {

			return switch (s) {
				case "contact" -> PimType.contact;
				case "sms" -> PimType.sms;
				case "photo" -> PimType.photo;
				case "video" -> PimType.video;
				case "phonecall" -> PimType.phonecall;
				default -> null;
			};
		}

		private Companion() {
		}
	}

	public static final Companion Companion = new Companion();

	// static twin of the companion's method, for Kotlin callers
	public static PimType fromMediaType(MediaType t) {
		return Companion.fromMediaType(t);
	}

}
