// Stand-in for the outside DevCenter library's DevCenter: only the members this program calls.
package io.moderne.devcenter;

import lombok.Getter;
import lombok.Value;
import org.dorlerio.Recipe;
import org.jspecify.annotations.Nullable;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Reads a DevCenter recipe. Each recipe in its recipe list is a card, named by its display name, whose own
 * sub-recipes are its measures; the card recipe itself is the card's fix recipe. The first card whose id or name
 * mentions "security" is the security card, the others are upgrade-and-migration cards.
 */
@Getter
public class DevCenter {
    private final List<Card> upgradesAndMigrations = new ArrayList<>();
    private final @Nullable Card security;
    @Getter(lombok.AccessLevel.NONE)
    private final String recipeName;

    public DevCenter(Recipe recipe) {
        this.recipeName = recipe.getName();
        Card securityCard = null;
        for (Recipe cardRecipe : recipe.getRecipeList()) {
            List<DevCenterMeasure> measures = new ArrayList<>();
            for (Recipe measure : cardRecipe.getRecipeList()) {
                measures.add(new DevCenterMeasure(measure.getDisplayName()));
            }
            Card card = new Card(cardRecipe.getDisplayName(), cardRecipe.getName(), measures);
            String key = (cardRecipe.getName() + " " + cardRecipe.getDisplayName()).toLowerCase(Locale.ROOT);
            if (securityCard == null && key.contains("security")) {
                securityCard = card;
            } else {
                upgradesAndMigrations.add(card);
            }
        }
        this.security = securityCard;
    }

    /** A DevCenter needs at least one card, and every card at least one measure. */
    public void validate() throws DevCenterValidationException {
        if (upgradesAndMigrations.isEmpty() && security == null) {
            throw new DevCenterValidationException(recipeName + " lists no DevCenter cards");
        }
        List<Card> cards = new ArrayList<>(upgradesAndMigrations);
        if (security != null) {
            cards.add(security);
        }
        for (Card card : cards) {
            if (card.getMeasures().isEmpty()) {
                throw new DevCenterValidationException("DevCenter card '" + card.getName() + "' of " + recipeName + " has no measures");
            }
        }
    }

    @Value
    public static class Card {
        String name;
        @Nullable String fixRecipeId;
        List<DevCenterMeasure> measures;
    }
}
