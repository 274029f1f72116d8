// Stand-in for the outside refactoring engine's RefasterTemplateProcessor: only the members this program calls.
package org.dorlerio.java.template.processor;

import java.util.Set;
import javax.annotation.processing.AbstractProcessor;
import javax.annotation.processing.RoundEnvironment;
import javax.lang.model.SourceVersion;
import javax.lang.model.element.TypeElement;

/**
 * The engine's processor turns Refaster templates into recipe classes. The stand-in engine has no
 * Java semantics, so this processor claims nothing and generates nothing; a caller looking for the
 * generated recipe class will not find it.
 */
public class RefasterTemplateProcessor extends AbstractProcessor {
    @Override
    public Set<String> getSupportedAnnotationTypes() {
        return Set.of();
    }

    @Override
    public SourceVersion getSupportedSourceVersion() {
        return SourceVersion.latestSupported();
    }

    @Override
    public boolean process(Set<? extends TypeElement> annotations, RoundEnvironment roundEnv) {
        return false;
    }
}
