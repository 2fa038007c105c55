package de.renrator.utils;

/**
 * a QC UID with the MSS company code "MICS"
 */
public class DIN15459_UID_MSS extends DIN15459_UID_QC
{
    protected DIN15459_UID_MSS(String uidString) {
        super(uidString);
    }
}
