// Stand-in for Amazon IAP's purchase updates response.
package com.amazon.device.iap.model;

import java.util.List;

public final class PurchaseUpdatesResponse {
    public enum RequestStatus { SUCCESSFUL, FAILED, NOT_SUPPORTED }

    private final RequestId requestId;
    private final RequestStatus status;
    private final UserData userData;
    private final List<Receipt> receipts;
    private final boolean hasMore;

    /**
     * Takes its values directly, whereas the SDK builds each response from a builder.
     */
    public PurchaseUpdatesResponse(RequestId requestId, RequestStatus status, UserData userData,
            List<Receipt> receipts, boolean hasMore) {
        this.requestId = requestId;
        this.status = status;
        this.userData = userData;
        this.receipts = receipts;
        this.hasMore = hasMore;
    }

    public RequestId getRequestId() {
        return requestId;
    }

    public RequestStatus getRequestStatus() {
        return status;
    }

    public UserData getUserData() {
        return userData;
    }

    public List<Receipt> getReceipts() {
        return receipts;
    }

    public boolean hasMore() {
        return hasMore;
    }
}
