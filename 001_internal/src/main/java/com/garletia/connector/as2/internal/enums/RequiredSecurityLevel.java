/*
 * Lists the required security levels and resolves one by constant name, ignoring case; for example
 * "signed_encrypted" gives SIGNED_ENCRYPTED, and no match gives null.
 */
package com.garletia.connector.as2.internal.enums;

public enum RequiredSecurityLevel {
    SIGNED, ENCRYPTED, SIGNED_ENCRYPTED;

    public static RequiredSecurityLevel findRequiredSecurityLevel(String value){
        for (RequiredSecurityLevel requiredSecurityLevel : values()){
            if (requiredSecurityLevel.name().equalsIgnoreCase(value)){
                return requiredSecurityLevel;
            }
        }
        return null;
    }
}
