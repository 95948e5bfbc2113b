/*
 * Stand-in for RootTools' shell (see RootTools.java): runs each command line as
 * "<su or sh> -c <line>" and waits for it.
 */
package com.stericson.RootTools.execution;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class Shell {
    private static final long TIMEOUT_SECONDS = 60;

    private final String mBinary;

    public Shell(String binary) {
        mBinary = binary;
    }

    public Command add(Command command) throws IOException, TimeoutException {
        for (String line : command.mCommands) {
            // The output goes to a file, so a command that prints more than a pipe holds does not
            // stall until the timeout
            final File output = File.createTempFile("shell", ".out");
            try {
                final Process process = new ProcessBuilder(mBinary, "-c", line)
                        .redirectErrorStream(true).redirectOutput(output).start();
                try {
                    if (!process.waitFor(TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
                        process.destroy();
                        throw new TimeoutException(line);
                    }
                } catch (InterruptedException e) {
                    process.destroy();
                    throw new InterruptedIOException(line);
                }
                final BufferedReader reader = new BufferedReader(new FileReader(output));
                for (String text = reader.readLine(); text != null; text = reader.readLine()) {
                    command.output(command.mId, text);
                }
                reader.close();
            } finally {
                output.delete();
            }
        }
        return command;
    }
}
