/*
 * Declares per-session logging, started by initSessionLogging and written through logInSessionLog
 * with a level, a message and variable arguments. It also declares startup timings, which have
 * setters paired with getAndClear getters that return boxed values. Class-loading counters and the
 * load time have getters only.
 */
package org.lordelio.ext.services;

public interface LoggingService {
	void initSessionLogging(String sessionId, String instanceId, String appName, String userId, String principalName, String peerAddress);

	void logInSessionLog(int level, String str, Object... args);

	boolean isSessionLoggingEnabled();

	boolean isFirstRenderLogged();

	void setFirstRenderTimestamp(long timestamp);

	void setTimePopulatingClassPath(int time);

	void setJwtInitTime(int time);

	void setServerConnectionServiceInitTime(int time);

	Integer getAndClearTimePopulatingClassPath();

	Integer getAndClearJwtInitTime();

	Integer getAndClearServerConnectionServiceInitTime();

	Integer getStatModifiedClasses();

	Integer getStatUnmodifiedClasses();

	Integer getStatCreatedClasses();

	Integer getStatSkippedClasses();

	Long getStatClassLoadingTime();

	Long getAndClearFirstRenderTimestamp();

	void dispose();
}
