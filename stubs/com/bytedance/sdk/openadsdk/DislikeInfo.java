// Stand-in for the Pangle ad SDK (openadsdk), written from this app's callers; not the real SDK.
package com.bytedance.sdk.openadsdk;

import java.util.List;

/** Reasons a user may give for disliking an ad. */
public class DislikeInfo {
    private final List<FilterWord> filterWords;
    private final PersonalizationPrompt personalizationPrompt;

    public DislikeInfo(List<FilterWord> filterWords, PersonalizationPrompt personalizationPrompt) {
        this.filterWords = filterWords;
        this.personalizationPrompt = personalizationPrompt;
    }

    public List<FilterWord> getFilterWords() { return filterWords; }
    public PersonalizationPrompt getPersonalizationPrompt() { return personalizationPrompt; }
}
