/*
 * Menu item ids for the confirmation choice: cancel and confirm.
 */
package com.prilaren.cvc.enums;

public class ConfirmMenuID
{
    public static final int MENU_ID_CANCEL = 1;
    public static final int MENU_ID_CONFIRM = 2;
}
