package com.norvenia.photolab.events;

/**
 * The logged-in user's profile changed (login, logout or edit).
 */
public class ProfileChangedEvent {
}
