/*
 * Names the ways the audio screen can play its tracks.
 */
package com.prilezo.spanish.audio;

/**
 * How the audio screen plays its tracks; STREAM plays them from where they are.
 */
public enum PlayerType {
    STREAM
}
