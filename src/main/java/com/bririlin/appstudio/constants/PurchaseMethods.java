package com.bririlin.appstudio.constants;

/**
 * How an issue is obtained, stored by name in the Issue table.
 */
public enum PurchaseMethods {
    FREE, PAID, THIRD_PARTY
}
