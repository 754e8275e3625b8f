package com.elvevik.windows.connect;

import java.util.Objects;
import java.util.function.Supplier;

import picocli.CommandLine;
import picocli.CommandLine.IExecutionExceptionHandler;
import picocli.CommandLine.ParseResult;

/**
 * Prints an error of a command as one line, <code>NAME: message</code>, or its whole stack trace when verbose.
 */
public class ExceptionHandler implements IExecutionExceptionHandler {

	private final Supplier<Boolean> verbose;
	private final Supplier<String> name;

	public ExceptionHandler(Supplier<Boolean> verbose, Supplier<String> name) {
		this.verbose = verbose;
		this.name = name;
	}

	@Override
	public int handleExecutionException(Exception ex, CommandLine commandLine, ParseResult parseResult) {
		if(verbose.get()) {
			ex.printStackTrace();
			return 1;
		}
		Throwable error = ex;
		while(Objects.isNull(error.getMessage()) && Objects.nonNull(error.getCause()))
			error = error.getCause();
		System.err.println(name.get() + ": " + Objects.toString(error.getMessage(), ex.toString()));
		return 1;
	}
}
