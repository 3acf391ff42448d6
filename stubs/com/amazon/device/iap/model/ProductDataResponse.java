// Stand-in for Amazon IAP's product data response.
package com.amazon.device.iap.model;

import java.util.Set;

/**
 * No request id or product data in this stub, unlike the SDK's response.
 */
public final class ProductDataResponse {
    public enum RequestStatus { SUCCESSFUL, FAILED, NOT_SUPPORTED }

    private final RequestStatus status;
    private final Set<String> unavailableSkus;

    public ProductDataResponse(RequestStatus status, Set<String> unavailableSkus) {
        this.status = status;
        this.unavailableSkus = unavailableSkus;
    }

    public RequestStatus getRequestStatus() {
        return status;
    }

    public Set<String> getUnavailableSkus() {
        return unavailableSkus;
    }
}
