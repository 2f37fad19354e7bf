package com.ixnenex.droidutils.api.mdrscommons;

/**
 * Named by MDRSCommonsApi only; no job sends or reads its fields.
 */
public class AWSOpenIdToken {
}
