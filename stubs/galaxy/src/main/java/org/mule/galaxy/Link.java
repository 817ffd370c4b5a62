/* Stand-in for the Galaxy host (not Galaxy's code): only what the console calls. */
package org.mule.galaxy;

/** A link from an item's property to another item. */
public class Link {
    private Item item;
    private Item linkedTo;
    private String linkedToPath;
    private boolean autoDetected;
    private String property;

    public Link() {
    }

    public Link(Item item, Item linkedTo, String linkedToPath, boolean autoDetected) {
        this.item = item;
        this.linkedTo = linkedTo;
        this.linkedToPath = linkedToPath;
        this.autoDetected = autoDetected;
    }

    public Item getItem() {
        return item;
    }

    public void setItem(Item item) {
        this.item = item;
    }

    public Item getLinkedTo() {
        return linkedTo;
    }

    public void setLinkedTo(Item linkedTo) {
        this.linkedTo = linkedTo;
    }

    public String getLinkedToPath() {
        return linkedToPath != null ? linkedToPath : linkedTo == null ? null : linkedTo.getPath();
    }

    public boolean isAutoDetected() {
        return autoDetected;
    }

    /** The id of the property descriptor the link belongs to. */
    public String getProperty() {
        return property;
    }

    public void setProperty(String property) {
        this.property = property;
    }
}
