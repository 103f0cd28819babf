package com.ixnora.ttsnote.engine.baidutts;

/**
 * Message codes for the read-aloud engine's main Handler. The listeners post the synthesizer's
 * callbacks there as plain numbers (1 speech progress, 10 speech start, 13 speech finish,
 * 14 synthesis finish, 15 synthesis start, 23 error, 24/25 MP3 encoder failed/started, 26 MP3
 * file closed, 29 PCM chunk). The synthesizer wrapper adds the outcome of its initialisation,
 * which LongTextTts does not act on.
 */
public interface MainHandlerConstant {
    /** The SDK is ready; arg1 is initTts's result (0). */
    int INIT_SUCCESS = 2;
    /** The SDK could not be initialised; arg1 is initTts's error code. */
    int INIT_FAILED = 3;
}
