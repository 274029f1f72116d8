// Stand-in for the outside trigram-search library's Searcher: only the members this program calls.
package io.moderne.trigrep.search;

import io.moderne.trigrep.Document;
import io.moderne.trigrep.query.QueryLanguage;
import io.moderne.trigrep.read.IndexData;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * Searches loaded shards. The query reader takes the subset both dialects share: whitespace-separated terms that
 * must all match (plain text, {@code "quoted text"}, {@code /regex/}), and the filters {@code file:} ({@code f:},
 * {@code path:}; a regex, or a glob when it is no valid regex), {@code lang:}, {@code repo:}, {@code content:},
 * {@code sym:} (matched against the document's symbol names) and {@code case:yes|no|auto}; filters may be negated
 * with a leading {@code -}. Candidates come from the trigram postings of the literal parts; each candidate is then
 * matched line by line.
 */
public class Searcher {
    private static final Pattern FILTER = Pattern.compile(
            "^(-?)(file|f|path|lang|l|language|repo|r|content|sym|symbol|case):(.+)$", Pattern.DOTALL);

    private final List<IndexData> shards;
    private final SearchOptions options;

    private Searcher(List<IndexData> shards, SearchOptions options) {
        this.shards = shards;
        this.options = options;
    }

    public static Searcher forShards(List<IndexData> shards, SearchOptions options) {
        return new Searcher(shards, options);
    }

    /**
     * @param smartCase with no {@code case:} filter, a term is matched case-sensitively only if it has an upper-case
     *                  letter; when false such terms are matched case-insensitively
     * @throws IllegalArgumentException for an empty query or an invalid regular expression
     */
    public SearchResult parseAndSearch(String query, QueryLanguage language, boolean smartCase) {
        Query q = parse(query, smartCase);
        List<FileMatch> files = new ArrayList<>();
        int matchCount = 0;
        search:
        for (IndexData shard : shards) {
            if (!q.acceptsRepository(shard.getRepository())) {
                continue;
            }
            for (int id : shard.candidates(q.trigrams())) {
                FileMatch match = q.match(shard.getDocument(id), options.getContextLines());
                if (match != null) {
                    files.add(match);
                    matchCount += match.getLineMatches().size();
                    if (files.size() >= options.getMaxMatches()) {
                        break search;
                    }
                }
            }
        }
        return new SearchResult(files, matchCount, files.size());
    }

    private record Term(Pattern pattern, String literal, boolean negated, boolean symbol) {
    }

    private static final class Query {
        final List<Term> terms = new ArrayList<>();
        final List<Pattern> files = new ArrayList<>(), notFiles = new ArrayList<>();
        final List<Pattern> repos = new ArrayList<>(), notRepos = new ArrayList<>();
        final List<String> langs = new ArrayList<>(), notLangs = new ArrayList<>();

        boolean acceptsRepository(String repository) {
            return repos.stream().allMatch(p -> p.matcher(repository).find())
                   && notRepos.stream().noneMatch(p -> p.matcher(repository).find());
        }

        Set<Integer> trigrams() {
            Set<Integer> result = new HashSet<>();
            for (Term t : terms) {
                if (!t.negated() && !t.symbol() && t.literal() != null) {
                    result.addAll(IndexData.trigrams(t.literal().getBytes(StandardCharsets.UTF_8)));
                }
            }
            return result;
        }

        FileMatch match(Document doc, int contextLines) {
            String name = doc.getName();
            String lang = doc.getLanguage();
            if (!files.stream().allMatch(p -> p.matcher(name).find())
                || notFiles.stream().anyMatch(p -> p.matcher(name).find())
                || !langs.stream().allMatch(l -> l.equalsIgnoreCase(lang))
                || notLangs.stream().anyMatch(l -> l.equalsIgnoreCase(lang))) {
                return null;
            }
            for (Term t : terms) {
                if (t.symbol() && t.negated() == doc.getSymbols().stream().anyMatch(s -> t.pattern().matcher(s).find())) {
                    return null;
                }
            }
            String text = new String(doc.getContent(), StandardCharsets.UTF_8);
            String[] lines = text.split("\n", -1);
            int lineCount = text.endsWith("\n") ? lines.length - 1 : lines.length;
            for (int i = 0; i < lineCount; i++) {
                if (lines[i].endsWith("\r")) {
                    lines[i] = lines[i].substring(0, lines[i].length() - 1);
                }
            }
            boolean[] found = new boolean[terms.size()];
            List<LineMatch> lineMatches = new ArrayList<>();
            for (int i = 0; i < lineCount; i++) {
                List<int[]> spans = new ArrayList<>();
                for (int k = 0; k < terms.size(); k++) {
                    Term t = terms.get(k);
                    Matcher m = t.pattern().matcher(lines[i]);
                    while (m.find()) {
                        if (m.end() > m.start()) {
                            found[k] = true;
                            if (!t.negated()) {
                                spans.add(new int[]{m.start(), m.end()});
                            }
                        }
                    }
                }
                if (!spans.isEmpty()) {
                    lineMatches.add(new LineMatch(i + 1, lines[i], merge(spans),
                            context(lines, Math.max(0, i - contextLines), i),
                            context(lines, i + 1, Math.min(lineCount, i + 1 + contextLines))));
                }
            }
            for (int k = 0; k < terms.size(); k++) {
                Term t = terms.get(k);
                if (!t.symbol() && found[k] == t.negated()) {
                    return null;
                }
            }
            return new FileMatch(name, lang, lineMatches);
        }

        private static List<LineMatch.Fragment> merge(List<int[]> spans) {
            spans.sort((a, b) -> Integer.compare(a[0], b[0]));
            List<LineMatch.Fragment> result = new ArrayList<>();
            int start = spans.get(0)[0], end = spans.get(0)[1];
            for (int[] s : spans.subList(1, spans.size())) {
                if (s[0] <= end) {
                    end = Math.max(end, s[1]);
                } else {
                    result.add(new LineMatch.Fragment(start, end - start));
                    start = s[0];
                    end = s[1];
                }
            }
            result.add(new LineMatch.Fragment(start, end - start));
            return result;
        }

        private static List<ContextLine> context(String[] lines, int from, int to) {
            List<ContextLine> result = new ArrayList<>();
            for (int j = from; j < to; j++) {
                result.add(new ContextLine(j + 1, lines[j]));
            }
            return result;
        }
    }

    private static Query parse(String query, boolean smartCase) {
        List<String> tokens = tokenize(query);
        String caseMode = "auto";
        List<String> rest = new ArrayList<>();
        for (String token : tokens) {
            Matcher f = FILTER.matcher(token);
            if (f.matches() && f.group(2).equals("case")) {
                caseMode = f.group(3).toLowerCase(Locale.ROOT);
            } else {
                rest.add(token);
            }
        }
        Query q = new Query();
        for (String token : rest) {
            Matcher f = FILTER.matcher(token);
            boolean negated = f.matches() && !f.group(1).isEmpty();
            String key = f.matches() ? f.group(2) : "content";
            Value v = value(f.matches() ? f.group(3) : token);
            switch (key) {
                case "file", "f", "path" -> (negated ? q.notFiles : q.files).add(pathPattern(v, caseMode));
                case "repo", "r" -> (negated ? q.notRepos : q.repos).add(pathPattern(v, caseMode));
                case "lang", "l", "language" -> (negated ? q.notLangs : q.langs).add(v.text());
                case "sym", "symbol" -> q.terms.add(new Term(compile(v, caseMode, smartCase), null, negated, true));
                default -> q.terms.add(new Term(compile(v, caseMode, smartCase), v.regex() ? regexLiteral(v.text()) : v.text(), negated, false));
            }
        }
        if (q.terms.isEmpty() && q.files.isEmpty() && q.notFiles.isEmpty() && q.langs.isEmpty() && q.notLangs.isEmpty()
            && q.repos.isEmpty() && q.notRepos.isEmpty()) {
            throw new IllegalArgumentException("Empty query");
        }
        return q;
    }

    private record Value(String text, boolean regex) {
    }

    private static Value value(String raw) {
        if (raw.length() >= 2 && raw.startsWith("\"") && raw.endsWith("\"")) {
            return new Value(raw.substring(1, raw.length() - 1).replaceAll("\\\\(.)", "$1"), false);
        }
        if (raw.length() >= 2 && raw.startsWith("/") && raw.endsWith("/")) {
            return new Value(raw.substring(1, raw.length() - 1).replace("\\/", "/"), true);
        }
        return new Value(raw, false);
    }

    private static Pattern compile(Value v, String caseMode, boolean smartCase) {
        boolean sensitive = switch (caseMode) {
            case "yes" -> true;
            case "no" -> false;
            default -> smartCase && !v.text().equals(v.text().toLowerCase(Locale.ROOT));
        };
        int flags = sensitive ? 0 : Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE;
        return Pattern.compile(v.regex() ? v.text() : Pattern.quote(v.text()), flags);
    }

    /** file:/repo: values are regexes; one that does not compile (like {@code *.xml}) is read as a glob. */
    private static Pattern pathPattern(Value v, String caseMode) {
        int flags = "yes".equals(caseMode) ? 0 : Pattern.CASE_INSENSITIVE;
        try {
            return Pattern.compile(v.text(), flags);
        } catch (PatternSyntaxException e) {
            StringBuilder re = new StringBuilder();
            for (char c : v.text().toCharArray()) {
                re.append(c == '*' ? ".*" : c == '?' ? "." : Pattern.quote(String.valueOf(c)));
            }
            return Pattern.compile(re.append('$').toString(), flags);
        }
    }

    /** The longest plain run a regex surely contains, for trigram narrowing; null when its shape is not simple. */
    private static String regexLiteral(String regex) {
        if (regex.chars().anyMatch(c -> "|()[".indexOf(c) >= 0)) {
            return null;
        }
        String best = "";
        StringBuilder run = new StringBuilder();
        for (int i = 0; i <= regex.length(); i++) {
            char c = i < regex.length() ? regex.charAt(i) : '\0';
            if (i < regex.length() && (Character.isLetterOrDigit(c) || c == '_' || c == ' ')) {
                run.append(c);
                continue;
            }
            if (c == '?' || c == '*' || c == '{') {
                if (!run.isEmpty()) {
                    run.setLength(run.length() - 1);
                }
            }
            if (run.length() > best.length()) {
                best = run.toString();
            }
            run.setLength(0);
            if (c == '\\') {
                i++;
            } else if (c == '{') {
                int close = regex.indexOf('}', i);
                i = close < 0 ? regex.length() : close;
            }
        }
        return best.isEmpty() ? null : best;
    }

    /** Splits on whitespace outside double quotes and outside a /regex/ that starts a token or a filter value. */
    private static List<String> tokenize(String query) {
        List<String> tokens = new ArrayList<>();
        int n = query.length();
        int i = 0;
        while (i < n) {
            while (i < n && Character.isWhitespace(query.charAt(i))) i++;
            if (i >= n) break;
            int start = i;
            while (i < n && !Character.isWhitespace(query.charAt(i))) {
                char c = query.charAt(i);
                char close = c == '"' ? '"' : (c == '/' && (i == start || query.charAt(i - 1) == ':')) ? '/' : 0;
                if (close != 0) {
                    int j = i + 1;
                    while (j < n && query.charAt(j) != close) {
                        j += query.charAt(j) == '\\' ? 2 : 1;
                    }
                    if (j < n) {
                        i = j + 1;
                        continue;
                    }
                }
                i++;
            }
            tokens.add(query.substring(start, i));
        }
        return tokens;
    }
}
