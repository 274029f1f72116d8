// Stand-in for the Go-template engine's GoTemplate (io.github.verils:gotemplate4j is not served): only the members
// this program calls, evaluating the subset of Go's text/template that `mod study --template` needs.
package io.github.verils.gotemplate;

import java.io.IOException;
import java.io.Writer;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.stream.Collectors;

/**
 * A parsed template. Supported: text; {@code {{.}}}, {@code {{.a.b}}} (map keys); string, number and boolean
 * literals; the functions {@code eq ne not and or len index printf}; pipes {@code |}; {@code if}/{@code else if}/
 * {@code else}, {@code range} (lists, arrays, maps by key order) with {@code else}, {@code with}; {@code {{- -}}}
 * trimming and comment actions. Values print like Go's: a missing key as {@code <no value>},
 * a null as {@code <nil>}, integral numbers without a fraction.
 */
public class GoTemplate {
    private final String name;
    private final List<Node> nodes;

    GoTemplate(String name, List<Node> nodes) {
        this.name = name;
        this.nodes = nodes;
    }

    public void execute(Object data, Writer writer) throws IOException, TemplateExecutionException {
        try {
            run(nodes, data, writer);
        } catch (ExecError e) {
            throw new TemplateExecutionException("template: " + name + ": " + e.getMessage());
        }
    }

    // ---- tree ----

    sealed interface Node permits Text, Action, Block {
    }

    record Text(String text) implements Node {
    }

    record Action(List<List<Object>> pipeline) implements Node {
    }

    /** kind is if, range or with; elseNodes may hold a nested if for "else if". */
    record Block(String kind, List<List<Object>> pipeline, List<Node> body, List<Node> elseNodes) implements Node {
    }

    record Field(List<String> path) {
    }

    record Func(String name) {
    }

    private static final Object MISSING = new Object() {
        @Override
        public String toString() {
            return "<no value>";
        }
    };

    private static final List<String> FUNCS = List.of("eq", "ne", "not", "and", "or", "len", "index", "printf");

    // ---- parsing ----

    static List<Node> parse(String text) throws TemplateParseException {
        List<Object> items = new ArrayList<>(); // Text or String (action source)
        int i = 0;
        StringBuilder pending = new StringBuilder();
        while (true) {
            int open = text.indexOf("{{", i);
            if (open < 0) {
                pending.append(text.substring(i));
                break;
            }
            pending.append(text, i, open);
            int start = open + 2;
            if (start + 1 < text.length() && text.charAt(start) == '-' && Character.isWhitespace(text.charAt(start + 1))) {
                trimTrailing(pending);
                start++;
            }
            int close = findClose(text, start);
            if (close < 0) {
                throw new TemplateParseException("template: unclosed action");
            }
            int end = close;
            boolean trimRight = close - 1 > start && text.charAt(close - 1) == '-' && Character.isWhitespace(text.charAt(close - 2));
            if (trimRight) {
                end--;
            }
            items.add(new Text(pending.toString()));
            pending.setLength(0);
            String action = text.substring(start, end).trim();
            if (!(action.startsWith("/*") && action.endsWith("*/"))) {
                items.add(action);
            }
            i = close + 2;
            if (trimRight) {
                while (i < text.length() && Character.isWhitespace(text.charAt(i))) i++;
            }
        }
        items.add(new Text(pending.toString()));
        int[] pos = {0};
        List<Node> nodes = parseList(items, pos, false);
        if (pos[0] < items.size()) {
            throw new TemplateParseException("template: unexpected {{" + items.get(pos[0]) + "}}");
        }
        return nodes;
    }

    private static void trimTrailing(StringBuilder sb) {
        int n = sb.length();
        while (n > 0 && Character.isWhitespace(sb.charAt(n - 1))) n--;
        sb.setLength(n);
    }

    private static int findClose(String text, int from) {
        for (int j = from; j + 1 < text.length(); j++) {
            char c = text.charAt(j);
            if (c == '"' || c == '`') {
                for (j++; j < text.length() && text.charAt(j) != c; j++) {
                    if (c == '"' && text.charAt(j) == '\\') j++;
                }
            } else if (c == '}' && text.charAt(j + 1) == '}') {
                return j;
            }
        }
        return -1;
    }

    /** Parses nodes up to (not past) an {{end}} or {{else...}} when nested. */
    private static List<Node> parseList(List<Object> items, int[] pos, boolean nested) throws TemplateParseException {
        List<Node> nodes = new ArrayList<>();
        while (pos[0] < items.size()) {
            Object item = items.get(pos[0]);
            if (item instanceof Text t) {
                if (!t.text().isEmpty()) nodes.add(t);
                pos[0]++;
                continue;
            }
            String action = (String) item;
            String keyword = action.split("\\s+", 2)[0];
            if (keyword.equals("end") || keyword.equals("else")) {
                if (!nested) throw new TemplateParseException("template: unexpected {{" + keyword + "}}");
                return nodes;
            }
            pos[0]++;
            // Unlike Go's text/template, which defines the actions define, template, block, break
            // and continue, this stub knows only if, range and with. Any other keyword is read as
            // a pipeline and fails in word() with "function not defined".
            if (keyword.equals("if") || keyword.equals("range") || keyword.equals("with")) {
                nodes.add(parseBlock(keyword, action.substring(keyword.length()), items, pos));
            } else {
                nodes.add(new Action(parsePipeline(action)));
            }
        }
        if (nested) throw new TemplateParseException("template: unexpected EOF, missing {{end}}");
        return nodes;
    }

    private static Block parseBlock(String kind, String pipelineSource, List<Object> items, int[] pos) throws TemplateParseException {
        List<List<Object>> pipeline = parsePipeline(pipelineSource);
        List<Node> body = parseList(items, pos, true);
        List<Node> elseNodes = List.of();
        String stop = (String) items.get(pos[0]++);
        if (stop.startsWith("else")) {
            String rest = stop.substring(4).trim();
            if (rest.startsWith("if ") && kind.equals("if")) {
                // "else if" shares the closing {{end}} of its if
                elseNodes = List.of(parseBlock("if", rest.substring(2), items, pos));
                return new Block(kind, pipeline, body, elseNodes);
            } else if (!rest.isEmpty()) {
                throw new TemplateParseException("template: unexpected {{" + stop + "}}");
            }
            elseNodes = parseList(items, pos, true);
            String end = (String) items.get(pos[0]++);
            if (!end.equals("end")) throw new TemplateParseException("template: expected {{end}}, found {{" + end + "}}");
        } else if (!stop.equals("end")) {
            throw new TemplateParseException("template: unexpected {{" + stop + "}}");
        }
        return new Block(kind, pipeline, body, elseNodes);
    }

    private static List<List<Object>> parsePipeline(String source) throws TemplateParseException {
        List<List<Object>> commands = new ArrayList<>();
        List<Object> command = new ArrayList<>();
        int i = 0;
        int n = source.length();
        while (i < n) {
            char c = source.charAt(i);
            if (Character.isWhitespace(c)) {
                i++;
            } else if (c == '|') {
                commands.add(command);
                command = new ArrayList<>();
                i++;
            } else if (c == '"') {
                StringBuilder sb = new StringBuilder();
                for (i++; i < n && source.charAt(i) != '"'; i++) {
                    char d = source.charAt(i);
                    if (d == '\\' && i + 1 < n) {
                        char e = source.charAt(++i);
                        sb.append(switch (e) { case 'n' -> '\n'; case 't' -> '\t'; case 'r' -> '\r'; default -> e; });
                    } else {
                        sb.append(d);
                    }
                }
                if (i >= n) throw new TemplateParseException("template: unterminated quoted string");
                i++;
                command.add(sb.toString());
            } else if (c == '`') {
                int end = source.indexOf('`', i + 1);
                if (end < 0) throw new TemplateParseException("template: unterminated raw quoted string");
                command.add(source.substring(i + 1, end));
                i = end + 1;
            } else {
                int start = i;
                while (i < n && !Character.isWhitespace(source.charAt(i)) && source.charAt(i) != '|') i++;
                command.add(word(source.substring(start, i)));
            }
        }
        commands.add(command);
        for (List<Object> cmd : commands) {
            if (cmd.isEmpty()) throw new TemplateParseException("template: missing value in {{" + source.trim() + "}}");
        }
        return commands;
    }

    private static Object word(String w) throws TemplateParseException {
        if (w.equals(".")) return new Field(List.of());
        if (w.startsWith(".")) return new Field(List.of(w.substring(1).split("\\.")));
        if (w.equals("true") || w.equals("false")) return Boolean.valueOf(w);
        if (w.equals("nil")) return null;
        if (FUNCS.contains(w)) return new Func(w);
        try {
            // A variable such as $x, and any Go builtin outside the eight listed in FUNCS (for
            // example print, lt or slice), also ends up here. It fails as an undefined function,
            // while Go's text/template accepts them. Range and with therefore cannot declare
            // variables in this stub.
            return w.matches("-?\\d+") ? (Object) Long.valueOf(w) : (Object) Double.valueOf(w);
        } catch (NumberFormatException e) {
            throw new TemplateParseException("template: function \"" + w + "\" not defined");
        }
    }

    // ---- execution ----

    private static final class ExecError extends RuntimeException {
        ExecError(String message) {
            super(message);
        }
    }

    private static void run(List<Node> nodes, Object dot, Writer out) throws IOException {
        for (Node node : nodes) {
            if (node instanceof Text t) {
                out.write(t.text());
            } else if (node instanceof Action a) {
                out.write(print(eval(a.pipeline(), dot)));
            } else if (node instanceof Block b) {
                Object value = eval(b.pipeline(), dot);
                switch (b.kind()) {
                    case "if" -> run(truth(value) ? b.body() : b.elseNodes(), dot, out);
                    case "with" -> {
                        if (truth(value)) run(b.body(), value, out);
                        else run(b.elseNodes(), dot, out);
                    }
                    default -> {
                        List<Object> elements = elements(value);
                        if (elements.isEmpty()) run(b.elseNodes(), dot, out);
                        for (Object element : elements) run(b.body(), element, out);
                    }
                }
            }
        }
    }

    private static Object eval(List<List<Object>> pipeline, Object dot) {
        Object result = null;
        for (int c = 0; c < pipeline.size(); c++) {
            List<Object> command = pipeline.get(c);
            List<Object> args = new ArrayList<>();
            for (Object operand : command.subList(1, command.size())) args.add(operand(operand, dot));
            if (c > 0) args.add(result);
            Object head = command.get(0);
            if (head instanceof Func f) {
                result = call(f.name(), args);
            } else if (!args.isEmpty()) {
                throw new ExecError("can't give argument to non-function " + head);
            } else {
                result = operand(head, dot);
            }
        }
        return result;
    }

    private static Object operand(Object operand, Object dot) {
        if (operand instanceof Func f) return call(f.name(), List.of());
        if (!(operand instanceof Field field)) return operand;
        Object value = dot;
        for (String key : field.path()) {
            // Only Map keys can be read as fields. Any other object throws "can't evaluate field",
            // unlike Go's text/template, which also reads struct fields and calls methods.
            if (value instanceof Map<?, ?> map) {
                value = map.containsKey(key) ? map.get(key) : MISSING;
            } else if (value == null || value == MISSING) {
                throw new ExecError("nil pointer evaluating ." + key);
            } else {
                throw new ExecError("can't evaluate field " + key + " in type " + value.getClass().getSimpleName());
            }
        }
        return value;
    }

    private static Object call(String fn, List<Object> args) {
        switch (fn) {
            case "not" -> {
                need(fn, args, 1);
                return !truth(args.get(0));
            }
            // eval has already evaluated every argument before call runs, so an error in a later
            // argument is raised even when an earlier one decides the result. Go's text/template
            // stops evaluating at the first argument that decides it.
            case "and", "or" -> {
                if (args.isEmpty()) throw new ExecError(fn + ": wrong number of args");
                for (Object a : args) {
                    if (truth(a) != fn.equals("and")) return a;
                }
                return args.get(args.size() - 1);
            }
            case "eq", "ne" -> {
                if (args.size() < 2) throw new ExecError(fn + ": wrong number of args");
                boolean eq = false;
                for (Object other : args.subList(1, args.size())) eq |= same(args.get(0), other);
                return fn.equals("eq") == eq;
            }
            case "len" -> {
                need(fn, args, 1);
                Object v = args.get(0);
                if (v instanceof String s) return (long) s.length();
                if (v instanceof Map<?, ?> || v instanceof Collection<?> || (v != null && v.getClass().isArray())) {
                    return (long) elements(v).size();
                }
                throw new ExecError("len of " + print(v));
            }
            case "index" -> {
                if (args.isEmpty()) throw new ExecError("index: wrong number of args");
                Object v = args.get(0);
                for (Object key : args.subList(1, args.size())) {
                    if (v instanceof Map<?, ?> map) {
                        v = map.containsKey(key) ? map.get(key) : MISSING;
                    } else if (key instanceof Number k && (v instanceof List<?> || (v != null && v.getClass().isArray()))) {
                        List<Object> list = elements(v);
                        if (k.intValue() < 0 || k.intValue() >= list.size()) throw new ExecError("index out of range: " + k);
                        v = list.get(k.intValue());
                    } else {
                        throw new ExecError("can't index item of type " + (v == null ? "nil" : v.getClass().getSimpleName()));
                    }
                }
                return v;
            }
            default -> { // printf: Go verbs %v and %d over JSON numbers mapped onto Java's formatter
                if (args.isEmpty() || !(args.get(0) instanceof String format)) throw new ExecError("printf: missing format");
                Object[] values = args.subList(1, args.size()).stream()
                        .map(a -> a instanceof Double d && d == Math.rint(d) && !d.isInfinite() ? (Object) d.longValue()
                                : a instanceof Number || a instanceof Boolean ? a : print(a))
                        .toArray();
                try {
                    // Only %v is rewritten before the format goes to Java's String.format. Verbs
                    // that Java lacks but Go has, such as %q, raise a printf error here instead of
                    // formatting as they would in Go.
                    return String.format(format.replace("%v", "%s"), values);
                } catch (java.util.IllegalFormatException e) {
                    throw new ExecError("printf: " + e.getMessage());
                }
            }
        }
    }

    private static void need(String fn, List<Object> args, int n) {
        if (args.size() != n) throw new ExecError(fn + ": wrong number of args: want " + n + " got " + args.size());
    }

    private static boolean same(Object a, Object b) {
        // Any two numbers are compared by their double value, so eq 1 1.0 is true. Go's
        // text/template reports incompatible types when an integer is compared with a float.
        if (a instanceof Number x && b instanceof Number y) return x.doubleValue() == y.doubleValue();
        return Objects.equals(a, b);
    }

    private static boolean truth(Object v) {
        if (v == null || v == MISSING) return false;
        if (v instanceof Boolean b) return b;
        if (v instanceof Number n) return n.doubleValue() != 0;
        if (v instanceof String s) return !s.isEmpty();
        if (v instanceof Map<?, ?> || v instanceof Collection<?> || v.getClass().isArray()) return !elements(v).isEmpty();
        return true;
    }

    private static List<Object> elements(Object v) {
        if (v == null || v == MISSING) return List.of();
        if (v instanceof Map<?, ?> map) return new ArrayList<>(new TreeMap<Object, Object>(map).values());
        if (v instanceof Collection<?> c) return new ArrayList<>(c);
        if (v.getClass().isArray()) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < Array.getLength(v); i++) list.add(Array.get(v, i));
            return list;
        }
        if (v instanceof Number n) { // Go ranges over an integer as 0..n-1
            List<Object> list = new ArrayList<>();
            for (long i = 0; i < n.longValue(); i++) list.add(i);
            return list;
        }
        throw new ExecError("range can't iterate over " + print(v));
    }

    private static String print(Object v) {
        if (v == MISSING) return "<no value>";
        if (v == null) return "<nil>";
        if (v instanceof Double d && d == Math.rint(d) && !d.isInfinite() && Math.abs(d) < 1e21) return String.valueOf(d.longValue());
        if (v instanceof Map<?, ?> map) {
            return new TreeMap<Object, Object>(map).entrySet().stream()
                    .map(e -> print(e.getKey()) + ":" + print(e.getValue()))
                    .collect(Collectors.joining(" ", "map[", "]"));
        }
        if (v instanceof Collection<?> || v.getClass().isArray()) {
            return elements(v).stream().map(GoTemplate::print).collect(Collectors.joining(" ", "[", "]"));
        }
        return String.valueOf(v);
    }
}
