/*
 * Mutable holder for a QR code's image type, image data and text, each a string and null by
 * default.
 */
package com.pellera.android.app;

/**
 * QrCode
 */
public final class QrCode {
	private String imageType;
	/**
	 * Stored exactly as given; nothing here decodes it or checks it against imageType.
	 */
	private String imageData;
	private String text;

	public QrCode() {this(null, null, null);}

	public QrCode(String imageType, String imageData, String text) {
		this.imageType = imageType;
		this.imageData = imageData;
		this.text = text;
	}

	public String getImageData() {
		return imageData;
	}

	public String getImageType() {
		return imageType;
	}

	public String getText() {
		return text;
	}

	public void setImageData(String s) {
		this.imageData = s;
	}

	public void setImageType(String s) {
		this.imageType = s;
	}

	public void setText(String s) {
		this.text = s;
	}


}
