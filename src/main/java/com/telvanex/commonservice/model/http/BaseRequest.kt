/*
 * Empty open base class that request bodies extend to share a common supertype.
 */
package com.telvanex.commonservice.model.http

open class BaseRequest
