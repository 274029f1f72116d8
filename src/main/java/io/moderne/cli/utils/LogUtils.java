package io.moderne.cli.utils;

import com.linkedin.urls.Url;
import com.linkedin.urls.detection.UrlDetector;
import com.linkedin.urls.detection.UrlDetectorOptions;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.jspecify.annotations.Nullable;

public class LogUtils {

	public static final String LOG_START = "\n------------------------------------\n";

	public static final String LOG_END = "------------------------------------\n\n";

	public static final PrintWriter NULL_PRINT_WRITER = new PrintWriter(new OutputStream() {
		@Override
		public void write(int b) {
			// do nothing
		}
	});

	/**
	 * Used to create a log file within the {@code .moderne} folder under the given command (run log) path,
	 * which can then receive logs from the execution of multiple tasks.
	 *
	 * @param commandPath the command path where the run log will be created
	 * @param moreOrLogName the log name (if only 1 element) or the first element out of many (if 2+ varargs)
	 * @param moreAndLogName optional: the remaining elements of the log
	 * @return the created {@code .moderne} log file
	 */
	public static Path createMultiTaskLog(Path commandPath, String moreOrLogName, String... moreAndLogName) {
		Path runLog = commandPath.resolve(".moderne").resolve(Paths.get(moreOrLogName, moreAndLogName));
		FileUtils.createDirectoriesIfNotExists(runLog.getParent());
		FileUtils.deleteIfExists(runLog);
		FileUtils.touch(runLog);
		return runLog;
	}

	public static PrintWriter createLogWriter(@Nullable Path logPath) throws IOException {
		Writer logWriter;
		if (logPath == null) {
			logWriter = NULL_PRINT_WRITER; // null PrintWriter that does not write anything
		} else {
			FileUtils.createDirectoriesIfNotExists(logPath.getParent());
			logWriter = Files.newBufferedWriter(logPath, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
		}
		return new PrintWriter(logWriter);
	}

	public static void logHeader(@Nullable Path logPath, String header) {
		if (logPath == null) {
			return;
		}
		try (PrintWriter logWriter = createLogWriter(logPath)) {
			logWriter.print(LOG_START);
			logWriter.println(header);
			logWriter.print(LOG_END);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}


	public static void logCommand(Path logPath, String command, Path rootDir) {
		logCommand(logPath, null, Collections.emptyMap(), command, rootDir);
	}

	public static void logCommand(@Nullable Path logPath, @Nullable String buildTool, Map<String, String> environment, String command, @Nullable Path rootDir) {
		if (logPath == null) {
			return;
		}
		Map<String, Object> fields = new LinkedHashMap<>();
		if (buildTool != null) {
			fields.put("Build tool", buildTool);
		}
		// MODERNE_CLI_PORT is left out of the logged environment
		List<String> envVars = environment.entrySet().stream()
			.filter(entry -> !"MODERNE_CLI_PORT".equals(entry.getKey()))
			.map(entry -> entry.getKey() + "=" + entry.getValue())
			.collect(Collectors.toList());
		fields.put("Environment", envVars);
		fields.put("Command", command);
		if (rootDir != null) {
			fields.put("Ran from", rootDir);
		}
		logCommandInfo(logPath, fields);
	}

	public static void logCommandInfo(@Nullable Path logPath, Map<String, Object> fields) {
		if (logPath == null) {
			return;
		}
		StringBuilder builder = new StringBuilder(512)
			.append(LOG_START);
		for (Map.Entry<String, Object> entry : fields.entrySet()) {
			String field = entry.getKey();
			Object value = entry.getValue();
			if (value instanceof List || value instanceof Set) {
				builder.append(field).append(":\n");
				for (Object item : (Iterable<?>) value) {
					builder.append("  - ").append(item).append('\n');
				}
			} else {
				builder.append(field).append(": ").append(value).append('\n');
			}
		}
		builder.append(LOG_END);
		// Redact URL credentials before writing to the log
		try (PrintWriter logWriter = createLogWriter(logPath)) {
			logWriter.printf("%n%s%n", redactUrlCredentials(builder.toString()));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public static void logBuildStepStart(@Nullable Path logPath, String displayName) {
		logHeader(logPath, "Started: " + displayName);
	}

	public static void logBuildStepEnd(@Nullable Path logPath, String displayName) {
		logHeader(logPath, "Completed: " + displayName);
	}

	public static void logInfo(@Nullable Path logPath, String message) {
		if (logPath == null) {
			return;
		}
		try (PrintWriter logWriter = createLogWriter(logPath)) {
			logWriter.printf("%n%s%n", message);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public static void logWarning(@Nullable Path logPath, String message) {
		if (logPath == null) {
			return;
		}
		try (PrintWriter logWriter = createLogWriter(logPath)) {
			logWarning(logWriter, message);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public static void logWarning(PrintWriter writer, String message) {
		writer.printf("%nWARNING: %s%n", message);
	}

	// Matches ANSI escape sequences (CSI sequences like colors, but also other control characters)
	private static final Pattern ANSI_PATTERN = Pattern.compile(
		"[\\u001b\\u009b]\\[[()#;?]*(?:[0-9]{1,4}(?:;[0-9]{0,4})*)?[0-9A-ORZcf-nqry=><]" +
			"|\\u001b][^\\u0007\\u001b]*(?:\\u0007|\\u001b\\\\)" // OSC sequences (e.g., hyperlinks)
	);

	public static String stripAnsi(String text) {
		return ANSI_PATTERN.matcher(text).replaceAll("");
	}

	public static void logFixSuggestions(@Nullable Path logPath, List<String> suggestions) {
		if (logPath == null || suggestions.isEmpty()) {
			return;
		}
		try (PrintWriter logWriter = createLogWriter(logPath)) {
			for (String suggestion : suggestions) {
				logWriter.printf("%n%s%n", stripAnsi(suggestion));
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public static void logStackTrace(@Nullable Path logPath, String context, Throwable t) {
		if (logPath == null) {
			return;
		}
		try (PrintWriter logWriter = createLogWriter(logPath)) {
			logStackTrace(logWriter, context, t);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public static void logStackTrace(PrintWriter logWriter, String context, Throwable t) {
		logWriter.printf("%n%n%s:%n", context);
		t.printStackTrace(logWriter);
	}

	/**
	 * Indents the text by the given amount.
	 *
	 * @param text the text to indent
	 * @param indent the amount to indent
	 * @param skipFirstLine if true, the first line will not be indented
	 * @return the indented text
	 */
	public static String indent(String text, int indent, boolean skipFirstLine) {
		boolean firstLine = true;
		String[] lines = text.split("\n");
		StringBuilder sb = new StringBuilder();
		for (String line : lines) {
			if (firstLine) {
				firstLine = false;
				if (skipFirstLine) {
					sb.append(line).append('\n');
					continue;
				}
			}
			for (int i = 0; i < indent; i++) {
				sb.append(' ');
			}
			sb.append(line).append('\n');
		}
		return sb.toString();
	}

	/**
	 * Redact the username and password in URLs in the given text.
	 *
	 * @param text the text to redact
	 * @return the redacted text
	 */
	public static String redactUrlCredentials(String text) {

		UrlDetector parser = new UrlDetector(text, UrlDetectorOptions.ALLOW_SINGLE_LEVEL_DOMAIN);
		for (Url url : parser.detect()) {
			// Only http(s) URLs are redacted
			if (url.getOriginalUrl().startsWith("https://") || url.getOriginalUrl().startsWith("http://")) {
				if (StringUtils.isNotBlank(url.getUsername())) {
					text = text.replace(url.getUsername(), "REDACTED");
				}

				if (StringUtils.isNotBlank(url.getPassword())) {
					text = text.replace(url.getPassword(), "REDACTED");
				}
			}
		}

		return text;
	}
}
