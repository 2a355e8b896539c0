/*
 * Filters a list of Generic entries in the background by a search string and reports the result by
 * broadcast. onHandleIntent passes the intent to startWork, which reads the original list, search
 * text and search type from its extras and hands them to the four-argument startWork. That
 * overload filters the list and sends an intent with action com.action.SEARCH_USER, carrying the
 * matches as "data" and the unchanged list as "initialData". getData uses the same matching rules
 * but returns the list instead of broadcasting. Both read the teams setting from CommonData's user
 * data for each item and drop entries whose id fails idValid.
 */
package com.ixdara.bulbul.service

import android.app.IntentService
import android.content.Intent
import android.os.Handler

import com.ixdara.bulbul.appData.CommonData
import com.ixdara.bulbul.models.Generic

import kotlin.TypeCastException

class ListSearchService : IntentService("ListSearchService") {
	var handler: Handler = Handler()

	override fun onHandleIntent(intent: Intent?) {
		startWork(intent)
	}

	fun startWork(intent: Intent?) {
		var iData: ArrayList<Generic> = ArrayList()
		if (intent != null) {
			if (intent.hasExtra("data")) {
				// An extra that is present but reads as null throws NullPointerException rather
				// than falling back to an empty list.
				iData = intent.getParcelableArrayListExtra("data") ?: throw NullPointerException()
			}
			var initialData: ArrayList<Generic> = ArrayList()
			if (intent.hasExtra("initialData")) {
				initialData = intent.getParcelableArrayListExtra("initialData") ?: throw NullPointerException()
			}
			// When the search_type extra is absent, it defaults to 1, which matches on name.
			startWork(initialData, intent.getStringExtra("search_string").toString(), intent.getIntExtra("search_type", 1), intent)
		}
	}

	fun startWork(initialData: ArrayList<Generic>?, searchStr: String, searchType: Int, intent: Intent?) {
		if (intent == null) {
			return
		}
		val initData: ArrayList<Generic> = initialData ?: return
		// Lists with fewer than two entries end here with no broadcast, so a receiver hears
		// nothing for them.
		if (initData.size < 2)
			return
		val iData: ArrayList<Generic> = ArrayList()
		// An empty search string broadcasts the whole list unfiltered, as both data and
		// initialData.
		if (searchStr.isEmpty()) {
			val newIntent = Intent("com.action.SEARCH_USER")
			newIntent.putExtra("data", initData)
			newIntent.putExtra("initialData", initialData)
			sendBroadcast(newIntent)
			return
		}

		for (id in 0 until initData.size) {
			val accessStatus = CommonData.getUserData().boSettings[0].teamsEnabled
			// With teams disabled (0), each item is matched by name, whatever searchType says.
			if (accessStatus == 0) {
				// A null name stops the whole search with TypeCastException instead of skipping
				// the item.
				val name: String = initData[id].name ?: throw TypeCastException("null cannot be cast to non-null type java.lang.String")
				// Matching is a case-insensitive substring test, so searching "ann" keeps an entry
				// named "Joanna".
				if (name.toLowerCase().contains(searchStr.toLowerCase())) {
					if (idValid(initData[id].id)) {
						iData.add(initData[id])
					}
				}
			} else {
				// With teams enabled, type 1 matches on name and type 2 on teamName, and any other
				// type adds nothing.
				if (searchType == 1) {
					val name: String = initData[id].name ?: throw TypeCastException("null cannot be cast to non-null type java.lang.String")
					if (name.toLowerCase().contains(searchStr.toLowerCase())) {
						if (idValid(initData[id].id)) {
							iData.add(initData[id])
						}
					}
				} else if (searchType == 2) {
					val name: String = initData[id].teamName ?: throw TypeCastException("null cannot be cast to non-null type java.lang.String")
					if (name.toLowerCase().contains(searchStr.toLowerCase())) {
						if (idValid(initData[id].id)) {
							iData.add(initData[id])
						}
					}
				}
			}
		}

		val newIntent = Intent("com.action.SEARCH_USER")
		newIntent.putExtra("data", iData)
		newIntent.putExtra("initialData", initialData)
		sendBroadcast(newIntent)
	}

	// Filters the given list by name or team name; a missing list counts as empty
	fun getData(initValue: Int, searchType: Int, searchStr: String, iData: ArrayList<Generic>?): ArrayList<Generic> {
		var initData: ArrayList<Generic>? = iData
		if (initData == null)
			initData = ArrayList()
		val newData = ArrayList<Generic>()

		for (id in 0 until initData.size) {
			val accessStatus = CommonData.getUserData().boSettings[0].teamsEnabled
			if (accessStatus == 0) {
				val name: String = initData[id].name ?: throw TypeCastException("null cannot be cast to non-null type java.lang.String")
				if (name.toLowerCase().contains(searchStr.toLowerCase())) {
					if (idValid(initData[id].id))
						newData.add(initData[id])
				}
			} else {
				if (searchType == 1) {
					val name: String = initData[id].name ?: throw TypeCastException("null cannot be cast to non-null type java.lang.String")
					if (name.toLowerCase().contains(searchStr.toLowerCase())) {
						if (idValid(initData[id].id)) {
							newData.add(initData[id])
						}
					}
				} else if (searchType == 2) {
					val name: String = initData[id].teamName ?: throw TypeCastException("null cannot be cast to non-null type java.lang.String")
					if (name.toLowerCase().contains(searchStr.toLowerCase())) {
						if (idValid(initData[id].id)) {
							newData.add(initData[id])
						}
					}
				}
			}
		}
		return newData
	}

	/**
	 * Rejects empty ids and the id "everyone" in any letter case, so "Everyone" is left out of
	 * every result.
	 */
	fun idValid(id: String): Boolean {
		if (id.isNullOrEmpty())
			return false
		if (id.equals("everyone", ignoreCase = true))
			return false
		return true
	}
}
