/*
 * Holds the library version as one compile-time string constant.
 */
package com.velronex.tsm;

public class Version
{
    public static final String VERSION = "7.5.0.285";
}
