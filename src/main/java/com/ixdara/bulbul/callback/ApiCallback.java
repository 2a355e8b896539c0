package com.ixdara.bulbul.callback;

/**
 * Told when the users and the teams lists of a filter screen have arrived.
 */
public interface ApiCallback {

    void onUsers();

    void onTeams();
}
