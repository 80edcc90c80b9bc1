/*
 * Immutable holder for a price string shown as is.
 */
package com.sylatia.sdk.model;

/** The price, as display text. */
public class ShazingInfo {

    private final String price;

    public ShazingInfo(String price) {
        this.price = price;
    }

    public String getPrice() {
        return price;
    }
}
