/*
 * A single-value enum, so every podcast episode is streamed.
 */
package com.velvivia.musicalexaamazik;

/**
 * How podcast episodes are played: STREAM plays them straight from the network.
 */
public enum PlayerType
{
    STREAM
}
