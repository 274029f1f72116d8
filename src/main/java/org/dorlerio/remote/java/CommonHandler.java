/*
 * Builds the table that maps request command names to suppliers of RequestHandler. Each handler
 * reads a request from a CBOR parser and writes its response to a CBOR generator. All handlers
 * share the RemotingContext and the recipes list, whose indices serve as recipe ids. load-recipe
 * appends a recipe and answers with its index, run-recipe-visitor looks a recipe up by that index,
 * and reset clears the list. Each supplier call builds a new handler. This matters for
 * run-recipe-visitor and run-recipe, which keep the trees they received in fields between
 * receiveRequest and sendResponse.
 */
package org.dorlerio.remote.java;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.dataformat.cbor.CBORGenerator;
import com.fasterxml.jackson.dataformat.cbor.CBORParser;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import org.jspecify.annotations.Nullable;
import org.dorlerio.Cursor;
import org.dorlerio.ExecutionContext;
import org.dorlerio.Recipe;
import org.dorlerio.RecipeRun;
import org.dorlerio.Result;
import org.dorlerio.SourceFile;
import org.dorlerio.Tree;
import org.dorlerio.config.OptionDescriptor;
import org.dorlerio.config.RecipeDescriptor;
import org.dorlerio.internal.InMemoryLargeSourceSet;
import org.dorlerio.remote.ReceiverContext;
import org.dorlerio.remote.RemotingContext;
import org.dorlerio.remote.RemotingMessenger.RequestHandler;
import org.dorlerio.remote.SenderContext;

import static java.util.Objects.requireNonNull;

public class CommonHandler {
    public static Map<String, Supplier<RequestHandler<?>>> createHandlersMapping(RemotingContext context, List<Recipe> recipes) {
        // Uses double-brace initialization: the map is an anonymous HashMap subclass filled in its
        // instance initializer.
        return new HashMap<String, Supplier<RequestHandler<?>>>() {{
            put("reset", () -> RequestHandler.of(
                    (p, m) -> null, // not used
                    (r, g, m) -> {
                        // Resetting the context and clearing the list invalidates every index
                        // handed out earlier by load-recipe.
                        context.reset();
                        recipes.clear();
                    })
            );
            put("load-recipe", () -> RequestHandler.of(
                    (p, m) -> {
                        // The first token after the command is the recipe class name.
                        p.nextToken();
                        final String recipeName = p.getValueAsString();
                        try {
                            final Class<? extends Recipe> recipeClass = context.findClass(recipeName);
                            // Rejects names that resolve to a class which is not a Recipe,
                            // reported as ClassNotFoundException.
                            if (!Recipe.class.isAssignableFrom(recipeClass)) {
                                throw new ClassNotFoundException(recipeName + " is not a recipe");
                            }
                            // getConstructor finds only a public no-argument constructor; a recipe
                            // class without one fails with NoSuchMethodException.
                            final Constructor<? extends Recipe> constructor = recipeClass.getConstructor();
                            constructor.setAccessible(true);
                            final Recipe recipe = constructor.newInstance();
                            p.nextToken();
                            // The options object that follows is read as a tree and discarded,
                            // which moves the parser past the whole request.
                            p.readValueAsTree();
                            return recipe;
                        } catch (ClassNotFoundException | NoSuchMethodException | InstantiationException | IllegalAccessException | InvocationTargetException e) {
                            // Every reflection failure is rethrown unchecked, so the request fails
                            // rather than answering.
                            throw new RuntimeException(e);
                        }
                    },
                    (r, g, m) -> {
                        recipes.add(r);
                        // The answer is the new index. For example, the third recipe loaded since
                        // the last reset gets 2. The client reads this number back as its recipe
                        // id.
                        g.writeNumber(recipes.size() - 1);
                    }
            ));
            put("run-recipe-visitor", () -> new RequestHandler<@Nullable SourceFile>() {
                private @Nullable
                SourceFile sourceFile;

                @Override
                public @Nullable SourceFile receiveRequest(CBORParser p, ExecutionContext m) throws IOException {
                    p.nextToken();
                    // The request carries the recipe index first, then the tree.
                    final Recipe recipe = recipes.get(p.getIntValue());
                    sourceFile = ReceiverContext.receiveTree(
                            null,
                            context.newReceiver(p),
                            context);
                    // The received tree is kept in the field so sendResponse can send the visited
                    // result paired with it.
                    return (@Nullable SourceFile) requireNonNull(recipe).getVisitor().visit(sourceFile, m);
                }

                @Override
                public void sendResponse(@Nullable SourceFile r, CBORGenerator g, ExecutionContext m) {
                    // The visitor's result goes first and the tree as received goes second, the
                    // same after/before order used with Result in run-recipe.
                    SenderContext.sendTree(
                            r,
                            sourceFile,
                            context.newSender(g));
                }
            });
            put("run-recipe", () -> new RequestHandler<@Nullable RecipeRun>() {
                private final List<SourceFile> sourceFiles = new ArrayList<>();

                @Override
                public RecipeRun receiveRequest(CBORParser p, ExecutionContext m) throws IOException {
                    p.nextToken();
                    final String recipeName = p.getValueAsString();
                    p.nextToken();
                    // Each option name becomes a descriptor carrying only that name; every other
                    // descriptor field is left empty or null.
                    final HashMap<String, Object> options = (HashMap<String, Object>) p.readValueAs(new TypeReference<Map<String, Object>>() {
                    });
                    List<OptionDescriptor> recipeOptions = new ArrayList<>();
                    for (Map.Entry<String, Object> entry : options.entrySet()) {
                        recipeOptions.add(new OptionDescriptor(entry.getKey(), "", null, null, null, null, true, null));
                    }
                    @Nullable RecipeDescriptor recipeDescriptor = new RecipeDescriptor(
                            recipeName,
                            "",
                            "",
                            Collections.emptySet(),
                            null,
                            recipeOptions,
                            Collections.emptyList(),
                            Collections.emptyList(),
                            Collections.emptyList(),
                            Collections.emptyList(),
                            Collections.emptyList(),
                            URI.create("recipe://" + recipeName));
                    p.nextToken();
                    // A count precedes the files, and exactly that many trees are read in order
                    // into the handler's list.
                    final int fileCount = p.getIntValue();
                    for (int i = 0; i < fileCount; i++) {
                        sourceFiles.add(
                                ReceiverContext.receiveTree(
                                        null,
                                        context.newReceiver(p),
                                        context));
                    }

                    final InMemoryLargeSourceSet largeSourceSet = new InMemoryLargeSourceSet(sourceFiles);
                    final RemotingRecipe recipe = new RemotingRecipe(recipeDescriptor);
                    // Runs the descriptor through RemotingRecipe over an in-memory set built from
                    // the received files.
                    return recipe.run(largeSourceSet, m);
                }

                @Override
                public void sendResponse(@Nullable RecipeRun r, CBORGenerator g, ExecutionContext m) {
                    // With no changes, each received file is sent back paired with itself.
                    // Otherwise, only the changeset's results are sent, each as its after and
                    // before trees.
                    if (r.getChangeset().size() == 0) {
                        for (SourceFile sourceFile : sourceFiles) {
                            SenderContext.sendTree(
                                    sourceFile,
                                    sourceFile,
                                    context.newSender(g));
                        }
                    } else {
                        final List<Result> results = r.getChangeset().getAllResults();
                        for (Result result : results) {
                            SenderContext.sendTree(
                                    result.getAfter(),
                                    result.getBefore(),
                                    context.newSender(g));
                        }
                    }
                }
            });
            put("print", () -> RequestHandler.of(
                    (p, m) -> context.newReceiverContext(p).receiveTree(null),
                    (r, g, m) -> {
                        // Prints the tree under a cursor whose parent is a root cursor, and writes
                        // the text as one string.
                        final String print = ((Tree) requireNonNull(r)).print(new Cursor(new Cursor(null, "root"), r));
                        g.writeString(print);
                    }
            ));
        }};
    }
}
