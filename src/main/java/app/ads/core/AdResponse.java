package app.ads.core;

/**
 * Declares no members, so every instance is alike and holds nothing.
 */
public class AdResponse {
}
