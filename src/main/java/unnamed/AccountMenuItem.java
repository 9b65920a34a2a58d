package unnamed;

/**
 * Tree node for an Account, labelled with its name, that keeps a link to its parent node.
 */
public final class AccountMenuItem extends TreeItem {
    Account account;
    TreeItem parentCommand;

    public AccountMenuItem(Component parent, Account account, TreeItem parentCommand) {
        super(parent, account.name);
        this.account = account;
        this.parentCommand = parentCommand;
    }
}
