package de.renrator.utils;

import java.util.List;

/**
 * the result of one UHF inventory
 */
public class UHF_ScanResults
{
    private final List<UHF_TagScanInfo> foundTags;

    public UHF_ScanResults(List<UHF_TagScanInfo> foundTags) {
        this.foundTags = foundTags;
    }

    /** @return the tags found, in the order the reader reported them */
    public List<UHF_TagScanInfo> getFoundTags() {
        return foundTags;
    }
}
