/*
 * Receives an HttpPostTask outcome: either the response body or FAILED.
 */
package com.torteria.wificonfigurationapp;

interface HttpResultCallback {
    void onSuccess(String result);

    void onFailure(String result);
}
