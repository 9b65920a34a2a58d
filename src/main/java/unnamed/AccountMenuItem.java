package unnamed;

/**
 * Tree node for an Account, labelled with its name, that keeps a link to its parent node.
 */
public final class AccountMenuItem extends TreeItem {
    Account item;
    TreeItem parentItem;

    /**
     * The label is taken from item.name here, so item must not be null.
     */
    public AccountMenuItem(Component parent, Account item, TreeItem parentItem) {
        super(parent, item.name);
        this.item = item;
        this.parentItem = parentItem;
    }
}
