/*
 * String constants for set-induced-offline outcomes: CHANGED for success, plus four failure values
 * whose text matches the get-side codes.
 */
package com.oblarix.instorepaymentapi.codes;

@SuppressWarnings("ALL")
public class SetInducedOfflineResponseCode
{
    public static  String CHANGED = "CHANGED";
    public static  String APP_NOT_FOUND = "APP_NOT_FOUND";
    public static  String ECR_CONNECTION_FAIL = "ECR_CONNECTION_FAIL";
    public static  String FAIL = "FAIL";
    public static  String NOT_ALLOWED = "NOT_ALLOWED";
}
