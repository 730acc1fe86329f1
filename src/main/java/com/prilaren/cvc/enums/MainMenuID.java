/*
 * Item ids for the main options menu: settings, help, about and exit.
 */
package com.prilaren.cvc.enums;

public class MainMenuID
{
    public final static int MENU_ID_SETTINGS = 1;
    public final static int MENU_ID_HELP = 2;
    public final static int MENU_ID_ABOUT = 3;
    public final static int MENU_ID_EXIT = 4;
}
