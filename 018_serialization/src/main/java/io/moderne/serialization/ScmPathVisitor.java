/*
 * Builds a string from a parse tree: a path node reduces to a slash-led prefix of its segments, a
 * host/port node to its raw text, and child results are concatenated in visit order.
 */
package io.moderne.serialization;

import io.moderne.serialization.antlr.BaseVisitor;
import io.moderne.serialization.antlr.HostPortContext;
import io.moderne.serialization.antlr.PathContext;

import java.util.StringJoiner;

final class ScmPathVisitor extends BaseVisitor<String> {
    @Override
    public final String visitPathContext(final PathContext context) {
        String path = context.getText();
        String[] parts = path.split("/");
        // Keep all but the last two segments, leaving out an "scm" segment right before them
        if (parts.length > 2) {
            // For "a/b/scm/c/d" the loop covers a, b and scm; at scm it breaks, giving "/a/b". For
            // "a/b/c/d" it gives "/a/b".
            StringJoiner j = new StringJoiner("/", "/", "");
            for (int i = 0; i < parts.length - 2; i++) {
                if (i == parts.length - 3 && "scm".equals(parts[i])) {
                    // Nothing but the "scm" segment would be kept
                    if (parts.length == 3) {
                        // For "scm/c/d" the result is "" rather than "/".
                        return "";
                    }
                    break;
                }
                j.add(parts[i]);
            }
            return j.toString();
        }
        return "";
    }

    @Override
    public final String visitTerminalText(final HostPortContext context) {
        return context.getText();
    }

    @Override
    protected final String aggregateResult(final String aggregate, final String nextResult) {
        // Concatenation with the empty default keeps child text in order with nothing inserted
        // between children.
        return aggregate + nextResult;
    }

    @Override
    protected final String defaultResult() {
        return "";
    }
}
