/* Stand-in for the Galaxy host (not Galaxy's code): only what the console calls. */
package org.mule.galaxy;

/** What creating an item answers: the new item. */
public class NewItemResult {
    private final Item item;

    public NewItemResult(Item item) {
        this.item = item;
    }

    public Item getItem() {
        return item;
    }
}
