// Stand-in for the Baidu TTS SDK's LoggerProxy: switches the SDK's own logging on or off. The
// stand-in synthesizer writes no log of its own, so there is nothing to switch.
package com.baidu.tts.chainofresponsibility.logger;

public final class LoggerProxy {
    private LoggerProxy() {
    }

    public static void printable(boolean enable) {
    }
}
