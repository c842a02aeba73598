/*
 * Four media kinds, plus string and PimType conversions reached through a single Companion
 * instance.
 */
package com.pellera.android.app;

/**
 * MediaType
 */
public enum MediaType {
	photo, video, audio, file;

	public static final class Companion {

		/**
		 * Matching is exact and case-sensitive, so "Photo" yields null. Any unknown string also
		 * yields null, while a null argument throws NullPointerException from the string switch.
		 */
		public MediaType toMediaType(String s) {

			return switch (s) {
				case "photo" -> MediaType.photo;
				case "video" -> MediaType.video;
				case "audio" -> MediaType.audio;
				case "file" -> MediaType.file;
				default -> null;
			};

		}

		/**
		 * Only photo and video have a PimType; audio and file give null. A null argument throws
		 * NullPointerException.
		 */
		public PimType toPimType(MediaType t) {
			return switch (t) {
				case photo -> PimType.photo;
				case video -> PimType.video;
				default -> null;
			};
		}

		private Companion() {
		}
	}

	public static final Companion Companion = new Companion();

	// static twins of the companion's methods, for Kotlin callers
	public static MediaType toMediaType(String s) {
		return Companion.toMediaType(s);
	}

	public static PimType toPimType(MediaType t) {
		return Companion.toPimType(t);
	}
}
