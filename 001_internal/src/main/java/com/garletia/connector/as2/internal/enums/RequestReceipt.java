/*
 * Lists the receipt-request modes and resolves a string to one of them by constant name, ignoring
 * case, giving null for null or unknown strings.
 */
package com.garletia.connector.as2.internal.enums;

public enum RequestReceipt {
    NONE, UNSIGNED, SIGNED_OPTIONAL, SIGNED_REQUIRED;

    public static RequestReceipt findReceiptRequired(String value){
        for (RequestReceipt requestReceiptValue : values()){
            if (requestReceiptValue.name().equalsIgnoreCase(value)){
                return requestReceiptValue;
            }
        }
        return null;
    }

}
