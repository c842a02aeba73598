/*
 * Empty abstract base class with no members, so subclasses inherit nothing from it.
 */
package com.pellera.android.api.media;

public abstract class MediaBase {
}
