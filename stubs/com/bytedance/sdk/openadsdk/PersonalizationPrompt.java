// Stand-in for the Pangle ad SDK (openadsdk), written from this app's callers; not the real SDK.
package com.bytedance.sdk.openadsdk;

/** The "personalised ads" entry offered alongside the dislike reasons. */
public class PersonalizationPrompt {
}
