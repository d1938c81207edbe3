/*
 * Declares an empty public class that defines no members at all.
 */
package com.heytap.osec.kms.service;

public class CmkHelper {
}
