/*
 * Defines the menu element, kind 6, whose duplicate copies its state into a fresh Menu through
 * copyTo.
 */
package unnamed;

public final class Menu extends Element {
 
    protected Menu() {
        super( (byte) 0x0e,new byte[]{1},(byte) 0x0A);
        kind = 6;
    }

    protected final Element duplicate(int[] msg) {
        Menu menu = new Menu();
        this.copyTo(menu, msg);
        cursor = 0;
        return menu;
    }
}
