/*
 * Parse-tree node for rule index 0. It ignores listener enter and exit callbacks and routes
 * visitors through RuleContextVisitor, while parent and invoking state go straight to
 * ParserRuleContext.
 */
package io.moderne.serialization.antlr;

import org.antlr.v4.runtime.ParserRuleContext;
import org.antlr.v4.runtime.tree.ParseTreeListener;
import org.antlr.v4.runtime.tree.ParseTreeVisitor;

public final class Rule0Context extends ParserRuleContext {
    public Rule0Context(final ParserRuleContext parent, final int invoking) {
        super(parent, invoking);
    }

    public final int getRuleIndex() {
        return 0;
    }

    public final void enterRule(ParseTreeListener listener) {
    }

    public final void exitRule(ParseTreeListener listener) {
    }

    public final <T> T accept(ParseTreeVisitor<? extends T> visitor) {
        // A RuleContextVisitor gets the visitRule overload for this class, and any other visitor
        // just walks the children.
        return visitor instanceof RuleContextVisitor
                ? ((RuleContextVisitor<? extends T>) visitor).visitRule(this)
                : visitor.visitChildren(this);
    }
}
