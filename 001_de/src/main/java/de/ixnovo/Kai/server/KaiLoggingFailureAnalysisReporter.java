/*
 * Reports any startup failure to B2Protocol, writing the root failure's stack trace and the cause
 * message between separator lines. It returns null, so it supplies no failure analysis of its own.
 */
package de.ixnovo.Kai.server;

import de.ixnovo.Basics.B2Protocol;

import org.springframework.boot.diagnostics.AbstractFailureAnalyzer;
import org.springframework.boot.diagnostics.FailureAnalysis;

public class KaiLoggingFailureAnalysisReporter extends AbstractFailureAnalyzer<Throwable> {

    @Override
    protected FailureAnalysis analyze(Throwable rootFailure, Throwable cause) {
        B2Protocol.getInstance().severe("############## Root Failure #######################");
        B2Protocol.getInstance().printError(rootFailure);
        B2Protocol.getInstance().severe("###################################################");
        B2Protocol.getInstance().severe(cause.getMessage());
        B2Protocol.getInstance().severe("###################################################");
        return null;
    }
}
