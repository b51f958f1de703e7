/*
 * Groups size limits and flag values; the credential size also bounds Credential buffers and TSM
 * script buffers.
 */
package com.velronex.tsm;

public class AMClient 
{
    static final int AM_MAX_CREDENTIAL_SIZE   = 4096;
    static final int AM_MAX_FRIENDLY_NAME_SIZE = 32;

    static final int AM_FLAG_DEFAULT_OPTIONS        = 0;
    static final int AM_FLAG_PROHIBIT_EXTRA_STORE   = 1;
    static final int AM_FLAG_USE_UNIFIED_CREDENTIAL = 2;    
}
