package com.calrelin.app;

/**
 * The base of the screens opened from the list (more apps, web player); it sends its events to
 * the same tracker as every other screen.
 */
public class TrackedAdActivity extends BaseActivity {
}
