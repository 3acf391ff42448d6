// Stand-in for Amazon IAP's fulfilment results.
package com.amazon.device.iap.model;

public enum FulfillmentResult { FULFILLED, UNAVAILABLE }
