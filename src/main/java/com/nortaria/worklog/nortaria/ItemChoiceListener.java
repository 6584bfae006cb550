/*
 * Callback receiving a type code, an int id and the chosen entity.
 */
package com.nortaria.worklog.nortaria;

public interface ItemChoiceListener {

	void onItemChosen(int type, int id, NamedEntity namedEntity);
}
