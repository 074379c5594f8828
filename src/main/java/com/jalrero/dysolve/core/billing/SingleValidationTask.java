package com.jalrero.dysolve.core.billing;

import java.io.Serializable;

/**
 * Describes a single task.
 */
public class SingleValidationTask implements Serializable {

    /*
    Describes the actions that should be performed.
     */
    public static final int VALIDATE_MANAGED_PRODUCT = 1;

    /*
    The action of the task and its outcome status.
     */
    private int action;
    /**
     * onError and errorMessage change together only in setErrorMessage, so onError is true once a
     * message has been set, even a null one.
     */
    private String errorMessage;
    private boolean onError;
    /**
     * Sent along with the task, so PurchaseDetails must stay Serializable and listed in the
     * response filter.
     */
    private PurchaseDetails purchaseDetails;

    /**
     * Private constructor: instances are created by createInstance only.
     */
    private SingleValidationTask() {
    }

    /**
     * Creates a single validation task.
     */
    public static SingleValidationTask createInstance(int action, PurchaseDetails purchaseDetails) {
        SingleValidationTask instance;

        // An unknown action yields null rather than an exception, so callers must pass one of the
        // constants above.
        switch (action) {

            case VALIDATE_MANAGED_PRODUCT:
                instance = new SingleValidationTask();
                instance.action = action;
                instance.purchaseDetails = purchaseDetails;
                break;

            default:
                instance = null;
                break;
        }

        return instance;
    }

    /**
     * @return int the action that should be performed.
     */
    public int getAction() {
        return action;
    }

    /**
     * Changes task's error status on error and sets error message if error has occurred.
     */
    public SingleValidationTask setErrorMessage(String message) {
        // The error flag is never cleared once set; returning this allows chained calls.
        onError = true;
        errorMessage = message;

        return this;
    }

    /**
     * Returns the status whether the error has occurred or not.
     */
    public boolean onError() {
        return onError;
    }

    /**
     * Returns the error message.
     */
    public String getErrorMessage() {
        return errorMessage;
    }

    /**
     * Return the purchase details.
     */
    public PurchaseDetails getPurchaseDetails() {
        return purchaseDetails;
    }

}
