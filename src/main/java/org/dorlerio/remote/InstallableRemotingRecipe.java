package org.dorlerio.remote;

import java.util.List;

import lombok.Value;
import org.dorlerio.config.RecipeDescriptor;

/**
 * The recipes a package supplies through a remoting server, as descriptors to install.
 */
@Value
public class InstallableRemotingRecipe {
    List<RecipeDescriptor> recipes;
}
