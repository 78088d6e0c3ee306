package com.norvenia.photolab.events;

/**
 * The user earned the reward of a rewarded ad.
 */
public class RewardedEvent {
}
