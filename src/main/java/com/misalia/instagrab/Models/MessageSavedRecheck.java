package com.misalia.instagrab.Models;

/**
 * Posted when the Saved tab is shown again, so that it lists rows stored elsewhere meanwhile.
 */
public class MessageSavedRecheck {
}
