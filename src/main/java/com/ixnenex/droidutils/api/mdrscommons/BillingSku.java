/*
 * Carries one billing product between Android components as a Parcelable. writeToParcel and
 * CREATOR.createFromParcel depend only on order: six strings, then displayOrder, then enabled as
 * an int. A field added or moved on one side and not the other shifts every value after it.
 */
package com.ixnenex.droidutils.api.mdrscommons;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A product the billing screen offers. type is Play's "inapp" or "subs".
 */
public class BillingSku implements Parcelable {

    private String sku;
    private String type;
    private String name;
    private String subtitle;
    private String description;
    private String price;
    private int displayOrder;
    private boolean enabled;

    public BillingSku(String sku, String type, String name, String subtitle, String description, String price,
                      int displayOrder, boolean enabled) {
        this.sku = sku;
        this.type = type;
        this.name = name;
        this.subtitle = subtitle;
        this.description = description;
        this.price = price;
        this.displayOrder = displayOrder;
        this.enabled = enabled;
    }

    public String getSku() {
        return sku;
    }

    public String getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getDescription() {
        return description;
    }

    public String getPrice() {
        return price;
    }

    public int getDisplayOrder() {
        return displayOrder;
    }

    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public int describeContents() {
        // Zero means the parcel holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(sku);
        dest.writeString(type);
        dest.writeString(name);
        dest.writeString(subtitle);
        dest.writeString(description);
        dest.writeString(price);
        dest.writeInt(displayOrder);
        // Written as 1 for true and 0 for false; the reader treats only 1 as true.
        dest.writeInt(enabled ? 1 : 0);
    }

    public static final Creator<BillingSku> CREATOR = new Creator<BillingSku>() {
        @Override
        public BillingSku createFromParcel(Parcel in) {
            // Java evaluates the arguments left to right, so the reads happen in the constructor's
            // parameter order, which matches the write order: sku, type, name, subtitle,
            // description, price, displayOrder, enabled.
            return new BillingSku(in.readString(), in.readString(), in.readString(), in.readString(),
                    in.readString(), in.readString(), in.readInt(), in.readInt() == 1);
        }

        @Override
        public BillingSku[] newArray(int size) {
            // Parcelable needs this for typed arrays; the slots start as null.
            return new BillingSku[size];
        }
    };
}
