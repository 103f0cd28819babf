/*
 * Holds only a 44-slot array of boxed Byte values, each initially null.
 */
package com.sp.ispeecher.Audio;

public class PCMHeader {

	Byte header[] = new Byte[44];
}
