/*
 * Has only STREAM, whose ordinal is 0.
 */
package com.mivorio.dev706374.app743157;

/**
 * How the audio pages play their tracks; the PLAYER_TYPE extra carries the ordinal.
 */
public enum PlayerType {
	STREAM
}
