/*
 * Exposes a "pattern_replace" MCP tool that takes Refaster template source from the request,
 * compiles it in memory with the system Java compiler and the Refaster annotation processor, then
 * loads the generated recipe class and runs it through RecipeRunner. InMemoryFileManager keeps
 * compiled class bytes and processor-generated sources in memory during compilation. Its class map
 * then feeds InMemoryClassLoader, so nothing is loaded until compilation has finished. When a run
 * reports zero changes or matches, the result text gets an appended diagnostics section that
 * quotes the template's first @BeforeTemplate body. Any exception from compiling or running
 * becomes a single error result.
 */
package io.moderne.cli.mcp;

import io.modelcontextprotocol.server.McpServerFeatures;
import io.modelcontextprotocol.server.McpSyncServerExchange;
import io.modelcontextprotocol.spec.McpSchema;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.CodeSource;
import java.security.ProtectionDomain;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.tools.Diagnostic;
import javax.tools.DiagnosticCollector;
import javax.tools.FileObject;
import javax.tools.ForwardingJavaFileManager;
import javax.tools.JavaCompiler;
import javax.tools.JavaFileManager;
import javax.tools.JavaFileObject;
import javax.tools.SimpleJavaFileObject;
import javax.tools.StandardJavaFileManager;
import javax.tools.ToolProvider;

import lombok.SneakyThrows;
import org.jspecify.annotations.Nullable;
import org.dorlerio.Recipe;
import org.dorlerio.java.template.processor.RefasterTemplateProcessor;

/**
 * MCP tool that compiles a Refaster template at runtime and executes it
 * as a recipe against the codebase. This enables pattern matching and
 * transformation in a single step — the agent provides a Java class with
 * @BeforeTemplate/@AfterTemplate methods, and the tool compiles and runs it.
 */
public class PatternReplaceTool implements McpTool {

    /**
     * Shared context that supplies the LST manager, error results and the environment handed to
     * RecipeRunner.
     */
    private final McpToolContext ctx;

    public PatternReplaceTool(McpToolContext ctx) {
        this.ctx = ctx;
    }

    /**
     * Checks the context passed in, not the field, and reports availability only while the LST
     * manager has an LST loaded.
     */
    @Override
    public boolean isAvailable(McpToolContext ctx) {
        return ctx.getLstManager().isLstAvailable();
    }

    @Override
    public McpServerFeatures.SyncToolSpecification specification() {
        // The schema requires only "template"; "files" is an optional string array that is handed
        // unchanged to the runner to narrow the scope.
        var tool = new McpSchema.Tool("pattern_replace", null,
                "Compile and run a Refaster template to make mechanical code changes across the entire codebase. " +
                        "Provide a Java class with @BeforeTemplate and @AfterTemplate methods — this tool compiles it into " +
                        "an DorleRio recipe and executes it. Use this when you need to make the same structural code " +
                        "change in many files (e.g., replacing a deprecated API call, modernizing idioms). " +
                        "The template uses standard Java with Refaster annotations — no special syntax beyond @BeforeTemplate/@AfterTemplate.",
                new McpSchema.JsonSchema("object",
                        Map.of("template", Map.of("type", "string",
                                        "description", "Java source code of a Refaster template class. " +
                                                "Must contain methods annotated with `@BeforeTemplate` (pattern to match) and `@AfterTemplate` (replacement). " +
                                                "Use fully qualified type names or add imports.\n\n" +
                                                "**Example:**\n" +
                                                "```java\n" +
                                                "import com.google.errorprone.refaster.annotation.*;\n" +
                                                "public class UseIsEmpty {\n" +
                                                "    @BeforeTemplate boolean before(String s) {\n" +
                                                "        return s.length() > 0;\n" +
                                                "    }\n" +
                                                "    @AfterTemplate boolean after(String s) {\n" +
                                                "        return !s.isEmpty();\n" +
                                                "    }\n" +
                                                "}\n" +
                                                "```"),
                                "files", Map.of("type", "array", "items", Map.of("type", "string"),
                                        "description", "Optional list of file paths to limit the transformation scope")),
                        List.of("template"), null, null, null),
                null, null, null);

        // Binds the schema to handle, so each call goes through validation, compilation, the run
        // and zero-change enrichment in that order.
        return McpServerFeatures.SyncToolSpecification.builder()
                .tool(tool)
                .callHandler(this::handle)
                .build();
    }

    /**
     * Validates the template, compiles it into a recipe, runs it with the optional file filter and
     * then passes the runner's result through enrichZeroChangeResult.
     */
    private McpSchema.CallToolResult handle(McpSyncServerExchange exchange, McpSchema.CallToolRequest request) {
        Map<String, Object> args = request.arguments();
        String template = (String) args.get("template");
        // When the "files" argument is absent, files stays null, which enrichZeroChangeResult
        // treats as no filter.
        @SuppressWarnings("unchecked")
        List<String> files = (List<String>) args.get("files");

        // Rejects a null or blank template before any compiler work is started.
        if (template == null || template.isBlank()) {
            return ctx.error("The 'template' parameter is required and must contain Refaster template Java source.");
        }

        // A single catch covers both compiling and running, so a failure inside the runner is also
        // reported under the compile-failure message.
        try {
            Recipe recipe = compileRefasterTemplate(template);
            McpSchema.CallToolResult result = new RecipeRunner(ctx, exchange).run(recipe, files, request);
            return enrichZeroChangeResult(result, template, files);
        } catch (Exception e) {
            return ctx.error("Failed to compile Refaster template: " + e.getMessage());
        }
    }

    /**
     * When a Refaster template produces 0 changes, enrich the result with diagnostic
     * information to help the agent understand why the template didn't match.
     */
    private McpSchema.CallToolResult enrichZeroChangeResult(McpSchema.CallToolResult result,
                                                            String templateSource,
                                                            @Nullable List<String> files) {
        // Results with no content are returned untouched, and only the first content item is
        // inspected.
        if (result.content() == null || result.content().isEmpty()) {
            return result;
        }

        var firstContent = result.content().getFirst();
        if (firstContent instanceof McpSchema.TextContent text) {
            String raw = text.text();
            // Check if this looks like a "0 changes" result
            boolean zeroChanges = raw.contains("\"changeCount\":0") || raw.contains("\"changeCount\": 0") ||
                                  raw.contains("\"matchCount\":0") || raw.contains("\"matchCount\": 0");
            // A result with a non-zero count is returned as it is.
            if (!zeroChanges) {
                return result;
            }

            // Append diagnostic guidance
            StringBuilder appendix = new StringBuilder(raw);
            appendix.append("\n\n--- Diagnostics (0 changes) ---\n");
            appendix.append("The Refaster template compiled successfully but matched nothing.\n");
            appendix.append("Common causes:\n");

            // Extract the BeforeTemplate body for reference
            String beforeBody = extractAnnotatedMethodBody(templateSource, "BeforeTemplate");
            if (beforeBody != null) {
                appendix.append("  - The @BeforeTemplate pattern was: ").append(beforeBody.trim()).append("\n");
            }

            appendix.append("  - Type mismatch: template parameter types must exactly match the code's AST types\n");
            appendix.append("  - Qualified names: if the code uses 'import com.Foo', the template must use 'com.Foo' or import it\n");
            appendix.append("  - Expression context: the template expression must appear in the same AST position\n");

            // The count is the LST manager's total number of source files, not the number left
            // after filtering. The note after it only reports how many paths were requested.
            int fileCount = ctx.getLstManager().getSourceFileCount();
            appendix.append("  - Files scanned: ").append(fileCount);
            if (files != null && !files.isEmpty()) {
                appendix.append(" (filtered to ").append(files.size()).append(" paths)");
            }
            appendix.append("\n");

            appendix.append("Suggestion: use 'search' to read the exact code, then match its types and structure precisely.\n");
            appendix.append("Suggestion: use 'structural_search' to verify the pattern exists before writing a Refaster template.\n");

            // Rebuilds the result with one text item and keeps the original isError flag, so any
            // content items after the first are dropped.
            return new McpSchema.CallToolResult(List.of(new McpSchema.TextContent(appendix.toString())), result.isError());
        }

        // A first content item that is not text leaves the result unchanged.
        return result;
    }

    /**
     * Extracts the body of a method annotated with the given annotation (e.g., "BeforeTemplate").
     */
    private static @Nullable String extractAnnotatedMethodBody(String source, String annotation) {
        // This is a plain text search, so the first "@BeforeTemplate" anywhere in the source
        // anchors the scan, even inside a comment or string.
        int idx = source.indexOf("@" + annotation);
        if (idx < 0) return null;
        // The first '{' after the annotation is taken as the start of the method body.
        int braceStart = source.indexOf('{', idx);
        if (braceStart < 0) return null;
        // Find matching close brace
        int depth = 1;
        int i = braceStart + 1;
        while (i < source.length() && depth > 0) {
            if (source.charAt(i) == '{') depth++;
            else if (source.charAt(i) == '}') depth--;
            i++;
        }
        // The substring from braceStart+1 to i-1 excludes both outer braces. The method returns
        // null if the source ends before depth returns to zero.
        return depth == 0 ? source.substring(braceStart + 1, i - 1).trim() : null;
    }

    /**
     * Compiles Refaster template source into an DorleRio Recipe using an in-memory
     * file manager. The RefasterTemplateProcessor generates the companion Recipe class,
     * which is then loaded from the in-memory compiled classes.
     */
    @SneakyThrows
    private Recipe compileRefasterTemplate(String templateSource) {
        // Returns null on a runtime that lacks the javac module.
        JavaCompiler compiler = ToolProvider.getSystemJavaCompiler();
        if (compiler == null) {
            throw new IllegalStateException("No Java compiler available. Ensure the JDK (not JRE) is on the path.");
        }

        String className = extractClassName(templateSource);
        String packageName = extractPackageName(templateSource);
        String fqn = packageName.isEmpty() ? className : packageName + "." + className;

        // A single collector receives diagnostics from both the file manager and the task, and it
        // is read only after a failed compile.
        DiagnosticCollector<JavaFileObject> diagnostics = new DiagnosticCollector<>();
        StandardJavaFileManager stdFileManager = compiler.getStandardFileManager(diagnostics, null, null);
        var fileManager = new InMemoryFileManager(stdFileManager);

        var sourceFile = new InMemorySourceFile(fqn.replace('.', '/'), templateSource);

        // Compiles against this process's class path so the template can resolve the Refaster
        // annotations and recipe types. -Xlint:none suppresses lint warnings, and the -A option
        // hands the processor a setting naming jakarta.annotation.Generated.
        var task = compiler.getTask(null, fileManager, diagnostics,
                List.of("-classpath", System.getProperty("java.class.path"), "-Xlint:none", "-Arewrite.generatedAnnotation=jakarta.annotation.Generated"), null, List.of(sourceFile));

        // Register only the Refaster annotation processor.
        task.setProcessors(List.of(
                new RefasterTemplateProcessor()
        ));

        boolean compiled;
        // Closing in finally releases the standard file manager even when call throws. Class bytes
        // survive because they live in the wrapper's own map.
        try {
            compiled = task.call();
        } finally {
            fileManager.close();
        }

        // Only ERROR diagnostics go into the message, and passing null to getMessage uses the
        // default locale. The thrown exception reaches handle's catch.
        if (!compiled) {
            StringBuilder errors = new StringBuilder("Refaster template compilation failed:\n");
            for (var d : diagnostics.getDiagnostics()) {
                if (d.getKind() == Diagnostic.Kind.ERROR) {
                    errors.append("  ").append(d.getMessage(null)).append("\n");
                }
            }
            throw new RuntimeException(errors.toString());
        }

        // The Refaster processor generates: {FQN}Recipe
        String recipeFqn = fqn + "Recipe";

        // Create a class loader that can load from the in-memory compiled classes
        var classLoader = new InMemoryClassLoader(fileManager.getCompiledClasses(),
                Thread.currentThread().getContextClassLoader());

        Class<?> recipeClass;
        try {
            recipeClass = classLoader.loadClass(recipeFqn);
        } catch (ClassNotFoundException e) {
            // Fall back: find any class whose name ends with *Recipe
            String fallback = fileManager.getCompiledClasses().keySet().stream()
                    .filter(k -> k.endsWith("Recipe"))
                    .findFirst()
                    .orElse(null);
            if (fallback != null) {
                recipeClass = classLoader.loadClass(fallback);
            } else {
                throw new RuntimeException("Compilation succeeded but no Recipe class was generated. " +
                        "Ensure the template has @BeforeTemplate and @AfterTemplate methods. " +
                        "Compiled classes: " + fileManager.getCompiledClasses().keySet());
            }
        }

        // Needs a no-argument constructor. Reflective exceptions escape unchecked through
        // @SneakyThrows to handle's catch.
        return (Recipe) recipeClass.getDeclaredConstructor().newInstance();
    }

    /**
     * MULTILINE lets ^ match at each line start, and the group captures the dotted package name.
     */
    private static final Pattern PACKAGE_PATTERN =
            Pattern.compile("^\\s*package\\s+([\\w.]+)\\s*;", Pattern.MULTILINE);
    /**
     * Unanchored, so the first "class Name" occurrence in the comment-stripped text wins.
     */
    private static final Pattern CLASS_PATTERN =
            Pattern.compile("(?:public\\s+)?class\\s+(\\w+)");

    /**
     * Returns an empty string for the default package, which compileRefasterTemplate turns into a
     * bare class name.
     */
    static String extractPackageName(String source) {
        Matcher m = PACKAGE_PATTERN.matcher(source);
        return m.find() ? m.group(1) : "";
    }

    static String extractClassName(String source) {
        Matcher m = CLASS_PATTERN.matcher(source.replaceAll("(?s)/\\*.*?\\*/|//[^\\r\\n]*", ""));
        if (m.find()) {
            return m.group(1);
        }
        // This exception propagates through compileRefasterTemplate to handle's catch, where its
        // message becomes the error text.
        throw new IllegalArgumentException("Could not find class name in template source. " +
                "Ensure the source contains a class declaration.");
    }

    /**
     * Serves the template text to javac straight from memory under a URI derived from the fully
     * qualified name.
     */
    private static class InMemorySourceFile extends SimpleJavaFileObject {
        private final String content;

        InMemorySourceFile(String qualifiedPath, String content) {
            super(URI.create("string:///" + qualifiedPath + Kind.SOURCE.extension), Kind.SOURCE);
            this.content = content;
        }

        @Override
        public CharSequence getCharContent(boolean ignoreEncodingErrors) {
            return content;
        }
    }

    /**
     * Collects the bytes javac writes for one class.
     */
    private static class InMemoryClassFile extends SimpleJavaFileObject {
        private final ByteArrayOutputStream bos = new ByteArrayOutputStream();

        InMemoryClassFile(String className) {
            super(URI.create("mem:///" + className.replace('.', '/') + Kind.CLASS.extension), Kind.CLASS);
        }

        @Override
        public OutputStream openOutputStream() {
            return bos;
        }

        /**
         * Returns a copy of everything written so far, and is read only after compilation has
         * finished.
         */
        byte[] getBytes() {
            return bos.toByteArray();
        }
    }

    /**
     * Captures generated source files from annotation processors so they can be
     * compiled in subsequent rounds within the same compilation task.
     */
    private static class GeneratedSourceFile extends SimpleJavaFileObject {
        private final ByteArrayOutputStream bos = new ByteArrayOutputStream();

        GeneratedSourceFile(String className) {
            super(URI.create("gen:///" + className.replace('.', '/') + Kind.SOURCE.extension), Kind.SOURCE);
        }

        @Override
        public OutputStream openOutputStream() {
            return bos;
        }

        @Override
        public Writer openWriter() {
            // Encodes as UTF-8 to match the decoding in getCharContent. Text reaches bos only as
            // the writer flushes or is closed.
            return new OutputStreamWriter(bos, StandardCharsets.UTF_8);
        }

        @Override
        public CharSequence getCharContent(boolean ignoreEncodingErrors) {
            // javac reads this back when it compiles the generated source in a later processing
            // round.
            return bos.toString(StandardCharsets.UTF_8);
        }
    }

    /**
     * Keeps CLASS and SOURCE outputs in memory and passes every other output kind to the standard
     * file manager.
     */
    private static class InMemoryFileManager extends ForwardingJavaFileManager<StandardJavaFileManager> {
        /**
         * Keyed by the class name javac passes in; a repeated name replaces the earlier entry.
         */
        private final Map<String, InMemoryClassFile> classFiles = new LinkedHashMap<>();
        /**
         * Holds each source file handed out for processor output.
         */
        private final List<GeneratedSourceFile> generatedSources = new ArrayList<>();

        InMemoryFileManager(StandardJavaFileManager delegate) {
            super(delegate);
        }

        @Override
        public JavaFileObject getJavaFileForOutput(JavaFileManager.Location location, String className, JavaFileObject.Kind kind, FileObject sibling) {
            if (kind == JavaFileObject.Kind.CLASS) {
                var cf = new InMemoryClassFile(className);
                classFiles.put(className, cf);
                return cf;
            }
            if (kind == JavaFileObject.Kind.SOURCE) {
                var gf = new GeneratedSourceFile(className);
                generatedSources.add(gf);
                return gf;
            }
            // The override cannot declare IOException, so a failure from the delegate is rethrown
            // unchecked.
            try {
                return super.getJavaFileForOutput(location, className, kind, sibling);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }

        /**
         * Builds a new map in output order, with each value a fresh byte array.
         */
        Map<String, byte[]> getCompiledClasses() {
            var result = new LinkedHashMap<String, byte[]>();
            for (var entry : classFiles.entrySet()) {
                result.put(entry.getKey(), entry.getValue().getBytes());
            }
            return result;
        }
    }

    /**
     * Defines the in-memory classes on demand after the parent loader fails to find them.
     */
    private static class InMemoryClassLoader extends ClassLoader {
        private final Map<String, byte[]> classes;
        private final ProtectionDomain protectionDomain;

        InMemoryClassLoader(Map<String, byte[]> classes, ClassLoader parent) {
            super(parent);
            this.classes = classes;
            // A fixed file URL code source with no certificates and null permissions gives every
            // generated class one shared protection domain that is separate from the host's.
            try {
                // Give the generated classes their own code source
                var codeSource = new CodeSource(
                        new URI("file:///pattern-replace").toURL(),
                        (Certificate[]) null);
                this.protectionDomain = new ProtectionDomain(codeSource, null);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }

        @Override
        protected Class<?> findClass(String name) throws ClassNotFoundException {
            // Only names present in the map are defined. Later requests for the same name are
            // served from the loader's cache by loadClass.
            byte[] bytes = classes.get(name);
            if (bytes != null) {
                return defineClass(name, bytes, 0, bytes.length, protectionDomain);
            }
            throw new ClassNotFoundException(name);
        }
    }
}
