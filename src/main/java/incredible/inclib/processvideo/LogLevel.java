/*
 * Two log verbosity choices: every message, or only errors.
 */
package incredible.inclib.processvideo;

public enum LogLevel {
    FULL,
    ERRORS_ONLY
}
