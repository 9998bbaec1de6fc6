/*
 * Spring Boot failure analyzer that only logs a startup failure: the root failure via error, then
 * the cause's message, with separator lines around both.
 */
package de.ixnovo.Kai.server;

import de.ixnovo.Basics.B2Protocol;

import org.springframework.boot.diagnostics.AbstractFailureAnalyzer;
import org.springframework.boot.diagnostics.FailureAnalysis;

public class KaiLoggingFailureAnalysisReporter extends AbstractFailureAnalyzer<Throwable> {

	@Override
	protected FailureAnalysis analyze(Throwable rootFailure, Throwable cause) {
		B2Protocol.getInstance().severe("############## Root Failure #######################");
		B2Protocol.getInstance().error(rootFailure);
		B2Protocol.getInstance().severe("###################################################");
		B2Protocol.getInstance().severe(cause.getMessage());
		B2Protocol.getInstance().severe("###################################################");
		// Returning null supplies no FailureAnalysis, so the failure is left to other analyzers or
		// Boot's default reporting.
		return null;
	}

}
