/*
 * Contract for objects that expose a list of actions; PlaceDetail implements it.
 */
package com.vallarex.android.common.data;

import java.util.List;

public interface WithActions {
    public List<Action> getActions();
}
