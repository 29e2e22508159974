/*
 * Lists MIME Content-Transfer-Encoding values with the spelling used in the header, and looks a
 * header value up by that spelling.
 */
package com.garletia.connector.as2.internal.enums;

public enum EncodingType {

    BASE64("base64"), QUOTED_PRINTABLE("quoted-printable"), SEVEN_BIT("7bit"), EIGHT_BIT("8bit"),
    BINARY("binary");

    private String canonicalName;

    EncodingType(String canonicalName){
        this.canonicalName = canonicalName;
    }

    public String getCanonicalName(){
        return canonicalName;
    }

    /**
     * Matching ignores case, so "BASE64" resolves to BASE64, but constant names such as
     * "SEVEN_BIT" never match. Null or unknown input returns null.
     */
    public static EncodingType findByCanonicalName(String canonicalName){
        if(canonicalName != null){
            for(EncodingType e : values()){
                if(e.canonicalName.equalsIgnoreCase(canonicalName)){
                    return e;
                }
            }
        }
        return null;
    }
}
