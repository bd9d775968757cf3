/*
 * Shared, mutable pixel limits; both stay 0 until something assigns them.
 */
package com.mivorio.dev706374.app743157;

/**
 * The largest bitmap a hardware canvas takes, as MaxTextureSizeLinearLayout last read it.
 */
public class TextureSize {
	public static int maxWidth;
	public static int maxHeight;
}
