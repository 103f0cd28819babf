// Stand-in for FFmpegKit's FFmpegSession: one FFmpeg run with its arguments, return code and
// output. FFmpeg is not part of this build, so an executed session always fails (see
// FFmpegKitConfig.ffmpegExecute).
package com.arthenica.ffmpegkit;

public class FFmpegSession {
    private final String[] arguments;
    private ReturnCode returnCode;
    private String output = "";

    private FFmpegSession(String[] arguments) {
        this.arguments = arguments;
    }

    /** The callbacks are accepted but never called: the run is synchronous and does nothing. */
    public static FFmpegSession create(String[] arguments, Object completeCallback, Object logCallback,
                                       Object statisticsCallback) {
        return new FFmpegSession(arguments);
    }

    String[] getArguments() {
        return arguments;
    }

    void fail(ReturnCode returnCode, String output) {
        this.returnCode = returnCode;
        this.output = output;
    }

    /** null until the session was executed. */
    public ReturnCode getReturnCode() {
        return returnCode;
    }

    public String getOutput() {
        return output;
    }

    /** No exception is thrown by a run here. */
    public String getFailStackTrace() {
        return null;
    }
}
