/*
 * Provides an SSH server session channel that, on a shell request, starts one fixed native
 * executable. Pseudo-terminal and environment-variable requests are refused. Window size changes,
 * signals and local EOF are ignored.
 */
package com.elvevik.windows.connect;

import com.sshtools.common.command.NativeExecutableCommand;
import com.sshtools.common.ssh.SshConnection;
import com.sshtools.server.SessionChannelNG;

public class SecureNodeSessionChannel extends SessionChannelNG {

	final String executable;
	
	public SecureNodeSessionChannel(SshConnection con, String executable) {
		super(con, true);
		this.executable = executable;
	}

	@Override
	protected boolean allocatePseudoTerminal(String term, int cols, int rows, int width, int height, byte[] modes) {
		// Always refuses, so the process runs without a terminal.
		return false;
	}

	@Override
	protected void changeWindowDimensions(int cols, int rows, int width, int height) {
	}

	@Override
	protected void processSignal(String signal) {
	}
	
	/**
	 * Rejects every variable.
	 */
	public boolean setEnvironmentVariable(String name, String value) {
		return false;
	}

	@Override
	protected void onLocalEOF() {
	}

	@Override
	protected boolean startShell() {
		// The executable runs with no arguments, and the channel's environment is passed to it.
		command = new NativeExecutableCommand();
		command.init(this);
		command.createProcess(new String[] { executable }, environment);
    	return true;
	}
	

}
