package de.renrator.utils;

/**
 * a UID under data identifier 25S issued with agency code QC: "25SQC", a four character company
 * code, then the company's serial part
 */
public class DIN15459_UID_QC extends DIN15459_UID
{
    private static final String MSS_COMPANY_CODE = "MICS";

    protected DIN15459_UID_QC(String uidString) {
        super(uidString);
    }

    @Override
    public boolean getIsMssUid() {
        return getUidString().startsWith(MSS_COMPANY_CODE, 5);
    }

    /**
     * @return this UID in its MSS form
     * @throws IllegalStateException if it is no MSS UID
     */
    public DIN15459_UID_MSS getMssUid() {
        if (!getIsMssUid())
            throw new IllegalStateException("Object does not represent an MSS UID");
        return new DIN15459_UID_MSS(getUidString());
    }
}
