/*
 * String constants for the outcomes of a get-induced-offline query: ENABLED and DISABLED give the
 * state, and the other four values name failure outcomes.
 */
package com.oblarix.instorepaymentapi.codes;

@SuppressWarnings("ALL")
public class GetInducedOfflineResponseCode
{
    public static  String ENABLED = "ENABLED";
    public static  String DISABLED = "DISABLED";
    public static  String APP_NOT_FOUND = "APP_NOT_FOUND";
    public static  String ECR_CONNECTION_FAIL = "ECR_CONNECTION_FAIL";
    public static  String FAIL = "FAIL";
    public static  String NOT_ALLOWED = "NOT_ALLOWED";
}
