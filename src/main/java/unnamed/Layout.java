/*
 * Abstract sizing and placement strategy bound to one ScrollPanel through setOwner.
 */
package unnamed;

public abstract class Layout {
    protected ScrollPanel owner;

    public abstract void setSize(int width, int height);

    public abstract void update();

    public abstract void setLocation(int x, int y);

    protected void setOwner(ScrollPanel owner) {
        this.owner = owner;
    }
}
