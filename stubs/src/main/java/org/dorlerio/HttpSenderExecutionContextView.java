// Stand-in for the outside refactoring engine's HttpSenderExecutionContextView: the HTTP senders kept in a context.
package org.dorlerio;

import org.dorlerio.ipc.http.HttpSender;
import org.dorlerio.ipc.http.HttpUrlConnectionSender;

public class HttpSenderExecutionContextView extends DelegatingExecutionContext {
    private static final String HTTP_SENDER = "org.dorlerio.httpSender";
    private static final String LARGE_FILE_HTTP_SENDER = "org.dorlerio.largeFileHttpSender";

    public HttpSenderExecutionContextView(ExecutionContext delegate) {
        super(delegate);
    }

    public static HttpSenderExecutionContextView view(ExecutionContext ctx) {
        return ctx instanceof HttpSenderExecutionContextView v ? v : new HttpSenderExecutionContextView(ctx);
    }

    public HttpSenderExecutionContextView setHttpSender(HttpSender sender) {
        putMessage(HTTP_SENDER, sender);
        return this;
    }

    public HttpSender getHttpSender() {
        HttpSender sender = getMessage(HTTP_SENDER);
        return sender == null ? new HttpUrlConnectionSender() : sender;
    }

    public HttpSenderExecutionContextView setLargeFileHttpSender(HttpSender sender) {
        putMessage(LARGE_FILE_HTTP_SENDER, sender);
        return this;
    }

    public HttpSender getLargeFileHttpSender() {
        HttpSender sender = getMessage(LARGE_FILE_HTTP_SENDER);
        return sender == null ? getHttpSender() : sender;
    }
}
