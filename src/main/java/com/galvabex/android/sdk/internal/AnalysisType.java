/*
 * Analytics event names; the tests expect each tracked event to be logged as "track " plus the
 * constant's name.
 */
package com.galvabex.android.sdk.internal;

public enum AnalysisType {
	GALVABEX_CreateCharacter,
	GALVABEX_TutorialStart,
	GALVABEX_TutorialComplete,
	GALVABEX_CDNStart,
	GALVABEX_CDNComplete,
	GALVABEX_AccountCreation,
	GALVABEX_PlaceOrder,
	GALVABEX_Purchase
}
