package com.jalrero.dysolve.core.billing;

import com.jalrero.dysolve.core.inet.GenericServerData;

import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.Socket;

/**
 * Provides tasks validating.
 */
public class BillingService {

    /**
     * Only these three classes may be read back from the server; "!*" rejects every other class,
     * so any new non-primitive field type in either class must be added here or responses carrying
     * it fail to read.
     */
    private static final String RESPONSE_FILTER_PATTERN =
            SingleValidationTask.class.getName() + ";"
            + PurchaseDetails.class.getName() + ";"
            + "java.lang.String;!*";

    private Socket connection;
    private ObjectInputStream inputStream;
    private ObjectOutputStream outputStream;

    /**
     * Private constructor: instances are created by validateManagedPurchase only.
     */
    private BillingService() {}

    /**
     * Opens remote connection to the remote server responsible for tasks validating.
     *
     * @return true if the connection was opened.
     * @throws RuntimeException can be thrown in the following cases:
     * 1) Validation server is not available.
     */
    private boolean initConnection() throws RuntimeException {

        try {
            connection = new Socket(GenericServerData.DYSOLVE_SERVER_IP_ADDRESS,
                    GenericServerData.DYSOLVE_BILLING_SERVER_PORT);
            // The output stream is opened first because the ObjectInputStream constructor blocks
            // until it reads the peer's stream header, so opening input first on both sides would
            // leave each waiting.
            outputStream = new ObjectOutputStream(connection.getOutputStream());
            inputStream = new ObjectInputStream(connection.getInputStream());
            // The filter must be set before the first readObject, since ObjectInputStream refuses
            // a new filter once reading has begun.
            inputStream.setObjectInputFilter(ObjectInputFilter.Config.createFilter(RESPONSE_FILTER_PATTERN));
        } catch (IOException e) {
            throw new RuntimeException("Dysolve Purchase Validation server is not available at this moment.\n" +
                    "Your purchase will be processed later."
            );
        }
        return true;
    }

    /**
     * Closes remote connection to the remote server responsible for tasks validating.
     *
     * @throws RuntimeException can be thrown in the following cases:
     * 1) Exception was occurred during connection break.
     */
    private void breakConnection() throws RuntimeException{

        try {
            connection.close();
            inputStream.close();
            outputStream.close();
        } catch (IOException exc) {
            throw new RuntimeException(exc.getMessage());
        }
    }

    /**
     * Executes the single task and returns its result.
     *
     * @param task the task to be executed.
     * @return SingleValidationTask the result of purchase validating.
     * @throws RuntimeException can be thrown in the following cases:
     * 1) Cannot open connection to the server.
     * 2) Cannot send data to the server.
     * 3) Client error while reading task result.
     */
    private SingleValidationTask executeTask(SingleValidationTask task) throws RuntimeException {

        // Each task gets its own connection, which is closed after one reply is read, so no
        // connection is held between tasks.
        initConnection();
        sendTask(task);

        SingleValidationTask result;

        /*
        Retrieving the result of task executing.
         */
        try {
            // The server answers with a whole task object, and its error status decides the
            // outcome.
            Object obj = inputStream.readObject();
            if (obj instanceof SingleValidationTask) {
                result = (SingleValidationTask)obj;
            } else {
                throw new RuntimeException("ERROR: unknown object received from server!");
            }
        } catch (IOException | ClassNotFoundException e) {
            throw new RuntimeException("ERROR: error occurred while reading validation response");
        }
        breakConnection();

        return result;
    }

    /**
     * Send the purchase data to the purchase validating server.
     *
     * @param task the task to be executed.
     *
     * @throws RuntimeException can be thrown in the following cases:
     * 1) Error while sending purchase data.
     */
    private void sendTask(SingleValidationTask task) throws RuntimeException {

        /*
        Sending the task data.
         */
        try {
            outputStream.flush();
            outputStream.writeObject(task);
        } catch (IOException e) {
            throw new RuntimeException("ERROR: failed to send purchase data to server!");
        }
    }

    /**
     * Validates managed product purchase.
     *
     */
    public static void validateManagedPurchase(
            String packageName,
            String productId,
            String purchaseToken,
            long purchaseTimeMsec
    ) throws RuntimeException {

        SingleValidationTask result;
        // Fields are passed through as given, with no check here for null or empty values.
        PurchaseDetails purchaseDetails = new PurchaseDetails(
                packageName,
                productId,
                purchaseToken,
                purchaseTimeMsec
        );
        // createInstance builds a task only for VALIDATE_MANAGED_PRODUCT and returns null for any
        // other action.
        SingleValidationTask task = SingleValidationTask.createInstance(
                SingleValidationTask.VALIDATE_MANAGED_PRODUCT,
                purchaseDetails
        );

        /*
        Sending the purchase data to the validating server.
         */
        BillingService billingService = new BillingService();
        // A fresh instance per call keeps the socket and streams out of reach of other
        // validations.
        result = billingService.executeTask(task);

        // A server-reported error becomes a RuntimeException carrying the server's message, so
        // returning normally means the purchase was accepted.
        if (result.onError())
            throw new RuntimeException(result.getErrorMessage());
    }

}
