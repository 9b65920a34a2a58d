package unnamed;

/**
 * Tree node for a Contact, labelled with its name, that keeps a link to its parent node.
 */
public final class ItemPair extends TreeItem {
    Contact item;
    TreeItem parentItem;

    public ItemPair(Component parent, Contact item, TreeItem parentItem) {
        super(parent, item.name);
        this.item = item;
        this.parentItem = parentItem;
    }
}
