/*
 * Callback with a type code, long id and picked entity; PickActivity and PickDialog implement it.
 */
package com.nortaria.worklog.nortaria;

public interface ItemPickListener {

	void onItemPicked(int type, long id, NamedEntity namedEntity);
}
