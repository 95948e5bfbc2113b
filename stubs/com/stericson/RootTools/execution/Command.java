/*
 * Stand-in for RootTools' command (see RootTools.java): shell command lines run in turn by
 * Shell.add, each output line handed to output().
 */
package com.stericson.RootTools.execution;

public abstract class Command {
    final int mId;

    final String[] mCommands;

    public Command(int id, String... commands) {
        mId = id;
        mCommands = commands;
    }

    protected abstract void output(int id, String line);
}
