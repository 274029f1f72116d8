/*
 * Turns an origin string into the text that ScmPathVisitor gathers from its parse as a URL, or
 * returns the input unchanged when that text is empty. A null origin gives null without parsing.
 * Syntax errors are reported only to an OriginErrorListener created for this origin.
 */
package io.moderne.serialization;

import io.moderne.serialization.antlr.BaseVisitor;
import io.moderne.serialization.antlr.OriginTokenSource;
import io.moderne.serialization.antlr.UriParser;
import io.moderne.serialization.lst.antlr.UrlContext;

import org.antlr.v4.runtime.CharStreams;
import org.antlr.v4.runtime.CommonTokenStream;
import org.dorlerio.internal.lang.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class OriginHelper {
    static final Logger LOG = LoggerFactory.getLogger(OriginHelper.class);

    private OriginHelper() {
    }

    public static @Nullable String stripOrigin(@Nullable String origin) {
        if (origin == null) {
            return null;
        }

        OriginTokenSource originTokenSource = new OriginTokenSource(CharStreams.fromString(origin));
        CommonTokenStream stream = new CommonTokenStream(originTokenSource);
        UriParser parser = new UriParser(stream);
        // ANTLR adds a console listener by default, so it is removed before the origin-specific
        // listener is attached.
        parser.removeErrorListeners();
        OriginErrorListener listener = new OriginErrorListener(origin);
        parser.addErrorListener(listener);
        BaseVisitor<String> visitor = new ScmPathVisitor();

        UrlContext urlContext = parser.parseUrl();
        String ret = visitor.visitChildren(urlContext);
        // An empty visit result does not replace the origin; the original string is returned as
        // is.
        if (ret.isEmpty()) {
            return origin;
        }

        return ret;
    }
}
