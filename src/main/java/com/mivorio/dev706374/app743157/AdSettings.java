/*
 * Ad configuration values; CONTENT is the only one, and every loadAd call passes it.
 */
package com.mivorio.dev706374.app743157;

/**
 * Stand-in for the ad service's settings, which are not rebuilt here.
 */
public class AdSettings {
	public enum AdConfig {
		CONTENT
	}
}
