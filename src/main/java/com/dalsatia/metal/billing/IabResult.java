package com.dalsatia.metal.billing;

/** Outcome of an in-app billing call: the store's response code, or one of IabHelper's own. */
public class IabResult {
  private final int response;
  private final String message;

  public IabResult(int response, String message) {
    this.response = response;
    this.message = message + " (response: " + response + ")";
  }

  public boolean isSuccess() {
    return response == IabHelper.BILLING_RESPONSE_RESULT_OK;
  }

  public String getMessage() {
    return message;
  }
}
