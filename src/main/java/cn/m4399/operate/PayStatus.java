/*
 * Holds the one mutable status the pay flow fills in. setCode sets subject, icon, colour and tips
 * together so they always match the code, setMessage adds the details, and PayHandlerBase sets the
 * query key once an order is signed. The constructor starts at cancelled, so a session that ends
 * before any result reads as cancelled.
 */
package cn.m4399.operate;

/**
 * The session's pay status: the result code, what the status page shows for it (subject, icon,
 * colour, tips) and the result's details. queryKey is the key the order's channel is queried by.
 */
public class PayStatus {
    public static final int SUCCESS = 0;
    public static final int CANCELLED = 1;
    public static final int PROCESSING = 2;
    public static final int FAILED = 3;
    /** Paid too; the status page shows it without coupons. */
    public static final int PAID = 41;

    public int code;
    public String subject;
    public String details = "";
    public String tips;
    public int iconRes;
    public int colorRes;
    /**
     * Empty until a signed order sets it.
     */
    private String queryKey = "";

    PayStatus() {
        setCode(CANCELLED);
    }

    /**
     * Sets the code and what is shown for it: 0 and 41 paid, 1 cancelled, 2 processing, any
     * other failed.
     */
    public PayStatus setCode(int code) {
        // Example: setCode(5) matches no branch and shows failed with the failed tips, while
        // setCode(41) shows success like 0, with empty tips. Every branch sets all four shown
        // fields, so only details survive from an earlier code.
        this.code = code;
        if (code == SUCCESS || code == PAID) {
            show(R.string.m4399_ope_pay_status_success, R.drawable.m4399_ope_pay_status_ic_success,
                    R.color.m4399_ope_pay_status_success, "");
        } else if (code == CANCELLED) {
            show(R.string.m4399_ope_pay_status_cancelled, R.drawable.m4399_ope_pay_status_ic_failed,
                    R.color.m4399_ope_pay_status_failed, "");
        } else if (code == PROCESSING) {
            show(R.string.m4399_ope_pay_status_processing, R.drawable.m4399_ope_pay_status_ic_processing,
                    R.color.m4399_ope_pay_status_processing, ResUtils.getString(R.string.m4399_ope_pay_status_processing_tips));
        } else {
            show(R.string.m4399_ope_pay_status_failed, R.drawable.m4399_ope_pay_status_ic_failed,
                    R.color.m4399_ope_pay_status_failed, ResUtils.getString(R.string.m4399_ope_pay_status_failed_tips));
        }
        return this;
    }

    /**
     * The result's text, shown as the status's details.
     */
    public PayStatus setMessage(String message) {
        // Stored as given, null included; subject, icon and tips stay as setCode left them.
        details = message;
        return this;
    }

    public String getQueryKey() {
        return queryKey;
    }

    void setQueryKey(String queryKey) {
        this.queryKey = queryKey;
    }

    private void show(int subjectRes, int iconRes, int colorRes, String tips) {
        // The subject is resolved to text at once, while icon and colour stay resource ids for the
        // page to resolve.
        this.subject = ResUtils.getString(subjectRes);
        this.iconRes = iconRes;
        this.colorRes = colorRes;
        this.tips = tips;
    }
}
