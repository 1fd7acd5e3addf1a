package cn.zalterio.opensdk

/** Severity levels for SDK logger output. */
public enum class LogLevel { VERBOSE, DEBUG, INFO, WARN, ERROR, NONE }
