/*
 * Extends the ANTLR parse-tree visitor with eighteen visitRule overloads, one per rule context
 * class. Each shown context's accept casts the visitor to this interface and calls
 * visitRule(this), so the overload is chosen by the context's own class, and visitors that don't
 * implement it fall back to visitChildren.
 */
package io.moderne.serialization.antlr;

import org.antlr.v4.runtime.tree.ParseTreeVisitor;

public interface RuleContextVisitor<T> extends ParseTreeVisitor<T> {
    T visitRule(Rule0Context context);
    T visitRule(Rule1Context context);
    T visitRule(RuleContextAlpha context);
    T visitRule(HostPortContext context);
    T visitRule(HostContext context);
    T visitRule(NamedHostnameContext context);
    T visitRule(BracketedHostnameContext context);
    T visitRule(Rule6Context context);
    T visitRule(PortContext context);
    T visitRule(PathContext context);
    T visitRule(Rule9Context context);
    T visitRule(LoginContext context);
    T visitRule(PasswordContext context);
    T visitRule(FragContext context);
    T visitRule(QueryContext context);
    T visitRule(Rule14Context context);
    T visitRule(Rule15Context context);
    T visitRule(Rule16Context context);
}
