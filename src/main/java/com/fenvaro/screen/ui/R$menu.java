/*
 * Holds int identifiers for four menu resources, consecutive from 2131558400, in a range apart
 * from the layout IDs.
 */
package com.fenvaro.screen.ui;

public final class R$menu {
    public static final int item_menu = 2131558400;
    public static final int menu_search_device = 2131558401;
    public static final int meun_controller = 2131558402;
    public static final int promotion_menu_gift = 2131558403;

    private R$menu() {
    }
}
