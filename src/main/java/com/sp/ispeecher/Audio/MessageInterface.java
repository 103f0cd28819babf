/*
 * Callback that receives progress text from MP3Recorder's encoding methods.
 */
package com.sp.ispeecher.Audio;

public interface MessageInterface
{
	void UpdateMessage(String message);
}
