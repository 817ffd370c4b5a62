package com.garletia.common.agent;

/**
 * Exception for requests against a particular resource/id (e.g. a watch, a
 * collector, alert, event) that could not be found.
 */
public class ItemNotFoundException extends Exception {

    /**
     * Kept apart from the message so callers can read the missing id without parsing the text.
     */
    private String itemId;

    /**
     * Construct an ItemNotFoundException for the item with the given id.
     *
     * @param itemId the id of the item that was not found.
     */
    public ItemNotFoundException(String itemId) {
        // A null id is formatted as "Item 'null' not found" and does not throw.
        super(String.format("Item '%s' not found", itemId));
        this.itemId = itemId;
    }

    public String getItemId() {
        return itemId;
    }
}
