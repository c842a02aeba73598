/*
 * Declares an empty abstract base type with no members or behavior.
 */
package com.pellera.android.toolkit;

public abstract class  ToolkitBaseThree {
}
