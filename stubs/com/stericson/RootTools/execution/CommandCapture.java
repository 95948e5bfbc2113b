/*
 * Stand-in for RootTools' capturing command (see RootTools.java): keeps all output lines, given
 * back by toString().
 */
package com.stericson.RootTools.execution;

public class CommandCapture extends Command {
    private final StringBuilder mOutput = new StringBuilder();

    public CommandCapture(int id, String... commands) {
        super(id, commands);
    }

    @Override
    protected void output(int id, String line) {
        mOutput.append(line).append('\n');
    }

    @Override
    public String toString() {
        return mOutput.toString();
    }
}
