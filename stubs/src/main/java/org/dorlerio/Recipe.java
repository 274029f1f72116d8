// Stand-in for the outside refactoring engine's Recipe: a named visitor plus sub-recipes. Options are the recipe's
// instance fields; descriptors, option setting and validation read them by reflection.
package org.dorlerio;

import com.fasterxml.jackson.databind.ObjectMapper;
import org.dorlerio.config.ColumnDescriptor;
import org.dorlerio.config.DataTableDescriptor;
import org.dorlerio.config.OptionDescriptor;
import org.dorlerio.config.RecipeDescriptor;
import org.dorlerio.internal.lang.Nullable;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.URI;
import java.net.URISyntaxException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class Recipe implements Cloneable {
    private static final ObjectMapper MAPPER = new ObjectMapper();

    public String getName() {
        return getClass().getName();
    }

    public abstract String getDisplayName();

    public String getDescription() {
        return "";
    }

    public @Nullable Duration getEstimatedEffortPerOccurrence() {
        return Duration.ofMinutes(5);
    }

    public List<Recipe> getRecipeList() {
        return List.of();
    }

    /** The visitor run over each source file; the default changes nothing. */
    public TreeVisitor<?, ExecutionContext> getVisitor() {
        return new TreeVisitor<Tree, ExecutionContext>() {
        };
    }

    public RecipeRun run(LargeSourceSet sourceSet, ExecutionContext ctx) {
        return new RecipeScheduler().scheduleRun(this, sourceSet, ctx, 3, 1);
    }

    public RecipeDescriptor getDescriptor() {
        List<OptionDescriptor> options = new ArrayList<>();
        List<DataTableDescriptor> dataTables = new ArrayList<>();
        for (Field field : optionFields()) {
            Object value = read(field);
            if (value instanceof DataTable<?> table) {
                dataTables.add(new DataTableDescriptor(table.getName(), table.getName(), table.getGroup(),
                        table.getName(), "", columns(field)));
            } else {
                options.add(new OptionDescriptor(field.getName(), field.getType().getSimpleName(), field.getName(),
                        null, null, null, !isNullable(field), value));
            }
        }
        List<RecipeDescriptor> recipeList = new ArrayList<>();
        for (Recipe recipe : getRecipeList()) {
            recipeList.add(recipe.getDescriptor());
        }
        return new RecipeDescriptor(getName(), getDisplayName(), getDescription(), Set.of(),
                getEstimatedEffortPerOccurrence(), options, recipeList, dataTables, List.of(), List.of(), List.of(),
                source());
    }

    /** A copy of this recipe with the named option fields set; values are converted to the field types. */
    public Recipe withOptions(Map<String, Object> options) {
        Recipe copy;
        try {
            copy = (Recipe) clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
        for (Map.Entry<String, Object> option : options.entrySet()) {
            Field field = optionFields().stream()
                    .filter(f -> f.getName().equals(option.getKey()))
                    .findFirst()
                    .orElseThrow(() -> new IllegalArgumentException(
                            "Recipe " + getName() + " has no option '" + option.getKey() + "'"));
            try {
                field.set(copy, MAPPER.convertValue(option.getValue(), MAPPER.constructType(field.getGenericType())));
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        return copy;
    }

    /** Required options (fields not marked nullable) must have a value. */
    public Validated<Object> validate(ExecutionContext ctx) {
        Validated<Object> validated = Validated.valid(getName(), this);
        for (Field field : optionFields()) {
            if (!isNullable(field) && read(field) == null) {
                Validated<Object> invalid = Validated.invalid(field.getName(), null, "is required");
                validated = validated.isValid() ? invalid : validated.or(invalid);
            }
        }
        return validated;
    }

    public void validateAll(ExecutionContext ctx, Collection<Validated<Object>> acc) {
        acc.add(validate(ctx));
        for (Recipe recipe : getRecipeList()) {
            recipe.validateAll(ctx, acc);
        }
    }

    private List<Field> optionFields() {
        List<Field> fields = new ArrayList<>();
        for (Class<?> c = getClass(); c != null && c != Recipe.class && c != Object.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                int mod = f.getModifiers();
                if (!Modifier.isStatic(mod) && !Modifier.isTransient(mod) && !f.isSynthetic()) {
                    f.setAccessible(true);
                    fields.add(f);
                }
            }
        }
        return fields;
    }

    private @Nullable Object read(Field field) {
        try {
            return field.get(this);
        } catch (IllegalAccessException e) {
            return null;
        }
    }

    private static boolean isNullable(Field field) {
        for (Annotation a : field.getAnnotations()) {
            if (a.annotationType().getSimpleName().equals("Nullable")) {
                return true;
            }
        }
        for (Annotation a : field.getAnnotatedType().getAnnotations()) {
            if (a.annotationType().getSimpleName().equals("Nullable")) {
                return true;
            }
        }
        return false;
    }

    private static List<ColumnDescriptor> columns(Field dataTableField) {
        List<ColumnDescriptor> columns = new ArrayList<>();
        if (dataTableField.getGenericType() instanceof java.lang.reflect.ParameterizedType pt &&
            pt.getActualTypeArguments()[0] instanceof Class<?> rowType) {
            for (Field f : rowType.getDeclaredFields()) {
                Column column = f.getAnnotation(Column.class);
                if (column != null) {
                    columns.add(new ColumnDescriptor(f.getName(), f.getType().getSimpleName(),
                            column.displayName(), column.description()));
                }
            }
        }
        return columns;
    }

    private URI source() {
        try {
            return getClass().getProtectionDomain().getCodeSource() != null ?
                    getClass().getProtectionDomain().getCodeSource().getLocation().toURI() :
                    URI.create("recipe://" + getName());
        } catch (URISyntaxException | SecurityException e) {
            return URI.create("recipe://" + getName());
        }
    }
}
