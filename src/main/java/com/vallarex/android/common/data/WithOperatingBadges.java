/*
 * Contract for objects that expose operating badges; PlaceDetail and UserDetail implement it.
 */
package com.vallarex.android.common.data;

import java.util.List;

public interface WithOperatingBadges {
    public List<Badge> getOperatingBadges();
}
