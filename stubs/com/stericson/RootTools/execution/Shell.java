/*
 * Stand-in for RootTools' shell (see RootTools.java): runs each command line as
 * "<su or sh> -c <line>" and waits for it.
 */
package com.stericson.RootTools.execution;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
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
            final Process process =
                    new ProcessBuilder(mBinary, "-c", line).redirectErrorStream(true).start();
            try {
                if (!process.waitFor(TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
                    process.destroy();
                    throw new TimeoutException(line);
                }
            } catch (InterruptedException e) {
                process.destroy();
                throw new InterruptedIOException(line);
            }
            final BufferedReader reader =
                    new BufferedReader(new InputStreamReader(process.getInputStream()));
            for (String output = reader.readLine(); output != null; output = reader.readLine()) {
                command.output(command.mId, output);
            }
            reader.close();
        }
        return command;
    }
}
